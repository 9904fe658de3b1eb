/*
 * Keeps app-wide UI state in the Application object as plain fields with getters and setters that
 * add no checks or logic: screen flags, two timestamps, the last QR code and its type, a lock flag
 * and a sessions JSON. Values are held only in memory by this class, which has no code to save
 * them. The instance fields belong to the Application object, but the sessions object is static
 * and shared through the class itself.
 */
package com.zalmevik.nextcharge;

import android.app.Application;

import org.json.JSONObject;

public class GlobalVar extends Application {
    /**
     * Defaults: filterDefault, backupdate, refresh, typeMapNormal and lockState start true; the
     * other flags start false.
     */
    private boolean filterDefault = true;
    private boolean backupdate = true;
    private boolean menuStatus = false;
    private boolean listViewShow = false;
    private boolean alertGPS = false;
    private boolean refresh = true;
    private boolean fromFilter = false;
    private boolean typeMapNormal = true;
    private boolean verifiedNick = false;
    private boolean updateWallet = false;
    /**
     * Both timestamps are 0 until set, and this class attaches no unit to them.
     */
    private long changeActivityTime;
    private long dataUserTime;
    /**
     * Static, so every GlobalVar instance shares it; it starts as an empty object, not null.
     */
    private static JSONObject sessionsObject = new JSONObject();
    /**
     * The QR code and its type start as empty strings and become null only if a setter is given
     * null.
     */
    private String QRCode = "";
    private String typeQRCode = "";
    private boolean lockState = true;

    public boolean getListViewShow() {
        return listViewShow;
    }

    public void setListViewShow(boolean listviewshow) {
        listViewShow = listviewshow;
    }

    /**
     * Returns the shared JSONObject itself, so callers that change it change the stored state.
     */
    public JSONObject getSessionsArray() {
        return sessionsObject;
    }

    /**
     * Replaces the shared object for every instance; passing null makes getSessionsArray return
     * null.
     */
    public void setSessionsArray(JSONObject response) {
        sessionsObject = response;
    }

    public String getQRCode() {
        return QRCode;
    }

    public void setQRCode(String qrCode) {
        QRCode = qrCode;
    }

    public String getTypeQRCode() {
        return typeQRCode;
    }

    public void setTypeQRCode(String typeqrCode) {
        typeQRCode = typeqrCode;
    }

    public long getChangeActivityTime() {
        return changeActivityTime;
    }

    public void setChangeActivityTime(long changeActivityTime) {
        this.changeActivityTime = changeActivityTime;
    }

    public boolean getFilterDefault() {
        return filterDefault;
    }

    public void setFilterDefault(boolean filterDefault) {
        this.filterDefault = filterDefault;
    }

    public void setLockState(boolean state) {
        lockState = state;
    }

    public boolean getLockState() {
        return lockState;
    }

    public long getdataUserTime() {
        return dataUserTime;
    }

    public void setdataUserTime(long dataUserTime) {
        this.dataUserTime = dataUserTime;
    }

    public boolean getTypeMapNormal() {
        return typeMapNormal;
    }

    public void setTypeMapNormal(boolean typeMapNormal) {
        this.typeMapNormal = typeMapNormal;
    }

    public boolean getBackUpdate() {
        return backupdate;
    }

    public void setBackUpdate(boolean backupdate) {
        this.backupdate = backupdate;
    }

    public boolean getMenuStatus() {
        return menuStatus;
    }

    public void setMenuStatus(boolean menuStatus) {
        this.menuStatus = menuStatus;
    }

    public boolean getVerifiedNick() {
        return verifiedNick;
    }

    public void setVerifiedNick(boolean verify) {
        this.verifiedNick = verify;
    }

    public boolean getUpdateWallet() {
        return updateWallet;
    }

    public void setUpdateWallet(boolean update) {
        this.updateWallet = update;
    }

    public boolean getAlertGPS() {
        return alertGPS;
    }

    public void setAlertGPS(boolean alert) {
        this.alertGPS = alert;
    }

    public boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean getFromFilter() {
        return fromFilter;
    }

    public void setFromFilter(boolean fromFilter) {
        this.fromFilter = fromFilter;
    }
}
