/*
 * Plain data holder that maps each ad placement to a list of ad unit id strings; any field left
 * unset stays null.
 */
package com.obralix.ads.models;

import java.util.List;

public class AdsId {
    public List<String> banner_bottom;
    public List<String> banner_exit_dialog;
    public List<String> banner_news_dialog;
    public List<String> interstitial;
    public List<String> interstitial_opa;
    public List<String> native_main;
    public List<String> banner_empty_screen;
    public List<String> interstitial_gift;
    public List<String> rewarded_ad;
}
