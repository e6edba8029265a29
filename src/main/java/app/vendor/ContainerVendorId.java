/*
 * Pairs a vendor id string with an epoch value and orders instances by the epoch alone, so two ids
 * with equal epochs compare as 0 whatever their strings.
 */
package app.vendor;

public final class ContainerVendorId implements Comparable {

    public final String vendorId;
    public final long vendorEpoch;

    public ContainerVendorId(String id, long epoch) {
        this.vendorId = id;
        this.vendorEpoch = epoch;
    }

    @Override
    public final int compareTo(Object o) {
        // Because the raw Comparable accepts any Object, this cast throws ClassCastException for
        // any other type.
        ContainerVendorId that = (ContainerVendorId) o;
        return Long.compare(this.vendorEpoch, that.vendorEpoch);
    }

    @Override
    public final String toString() {
        return "ContainerVendorId{" +
                "vendorId='" + vendorId + '\'' +
                ", vendorEpoch=" + vendorEpoch +
                '}';
    }
}
