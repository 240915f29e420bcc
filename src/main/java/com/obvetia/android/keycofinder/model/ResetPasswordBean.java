/*
 * Carries an email with an old and a new password, fixed at construction, and turns those three
 * into a JSONObject through toJSON. There are no setters, so different values need a new instance.
 */
package com.obvetia.android.keycofinder.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordBean {
    private String email;
    private String old_password;
    private String new_password;
    /**
     * Neither status nor statuscode is written by toJSON, and no shown member assigns them.
     */
    private String status;
    private int statuscode;

    public ResetPasswordBean(String email, String old_password, String new_password)
    {
        this.email = email;
        this.old_password = old_password;
        this.new_password = new_password;
    }

    public String getEmail()
    {
        return email;
    }

    public String getOld_password()
    {
        return old_password;
    }

    public String getNew_password()
    {
        return new_password;
    }

    /**
     * Writes only email, old_password and new_password; a null value leaves its key out, as
     * org.json drops nulls.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("email", email);
            jsonObject.put("old_password", old_password);
            jsonObject.put("new_password", new_password);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString()
    {
        // Lists all five fields in declaration order, quoting the String values.
        return "ResetPasswordBean{" +
                "email='" + email + '\'' +
                ", old_password='" + old_password + '\'' +
                ", new_password='" + new_password + '\'' +
                ", status='" + status + '\'' +
                ", statuscode=" + statuscode +
                '}';
    }
}
