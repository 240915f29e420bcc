/*
 * Carries a user key, device identifier and email address, and turns them into a JSONObject with
 * one key per field through toJSON. The setters change the same instance, so toJSON reflects
 * whatever values are set at the moment it is called.
 */
package com.obvetia.android.keycofinder.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateShareLinkModel
{
    private String user_key, device_eui, emailid;

    public GenerateShareLinkModel(String user_key, String device_eui, String emailid)
    {
        this.user_key = user_key;
        this.device_eui = device_eui;
        this.emailid = emailid;
    }

    public String getUser_key()
    {
        return user_key;
    }

    public void setUser_key(String user_key)
    {
        this.user_key = user_key;
    }

    public String getDevice_eui()
    {
        return device_eui;
    }

    public void setDevice_eui(String device_eui)
    {
        this.device_eui = device_eui;
    }

    public String getEmailid()
    {
        return emailid;
    }

    public void setEmailid(String emailid)
    {
        this.emailid = emailid;
    }

    /**
     * Keys are the fixed names user_key, device_eui and emailid; org.json removes a key when put
     * is given null, so a null field is absent from the result rather than sent as null.
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("user_key", user_key);
            jsonObject.put("device_eui", device_eui);
            jsonObject.put("emailid", emailid);
        }
        catch (JSONException e)
        {
            // A failure is only printed, and the partly filled object is still returned to the
            // caller.
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString()
    {
        return "GenerateShareLinkModel{" +
                "user_key='" + user_key + '\'' +
                ", device_eui='" + device_eui + '\'' +
                ", emailid='" + emailid + '\'' +
                '}';
    }
}
