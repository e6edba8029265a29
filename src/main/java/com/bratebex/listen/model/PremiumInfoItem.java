package com.bratebex.listen.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts of the premium offer: the benefits page, the plan page's buttons (free trial or
 * activate, and restore) and the success page.
 */
public class PremiumInfoItem {

    public String premiumTitle = "";
    public List<String> premiumBenefits = new ArrayList<>();
    public String premiumButtonChoosePlan = "";
    public String premiumPlanTitle = "";
    public String premiumButtonTrial = "";
    public String premiumButtonActivate = "";
    public String premiumButtonRestore = "";
    public String premiumSuccessTitle = "";
    public String premiumSuccessInfo = "";
    public String premiumButtonSuccess = "";
}
