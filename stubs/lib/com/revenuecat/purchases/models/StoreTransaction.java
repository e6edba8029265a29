/*
 * Stand-in for the purchase library's StoreTransaction (the library is not served): a payment the
 * store took.
 */
package com.revenuecat.purchases.models;

public class StoreTransaction {
}
