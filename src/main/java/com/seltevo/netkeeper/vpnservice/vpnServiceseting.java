/*
 * A plain mutable holder for one area's province, city, school, village and gateway strings. Each
 * getter returns what its setter last stored, or null before any set, with no checks or
 * conversion.
 */
package com.seltevo.netkeeper.vpnservice;

/**
 * One school area of assets/vpnschool.xml and its VPN gateway.
 */
public class vpnServiceseting {
    private String province;
    private String city;
    private String school;
    private String village;
    /**
     * This field is read and written only through getGetway and setGetway, which keep this
     * spelling.
     */
    private String getway;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getVillage() {
        return village;
    }

    public void setVillage(String village) {
        this.village = village;
    }

    public String getGetway() {
        return getway;
    }

    public void setGetway(String getway) {
        this.getway = getway;
    }
}
