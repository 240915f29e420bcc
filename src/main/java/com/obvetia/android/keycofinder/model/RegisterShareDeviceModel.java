/*
 * Pairs a user key with a link and serializes both into a JSONObject under the keys user_key and
 * link. Either value can be replaced through its setter before toJSON is called.
 */
package com.obvetia.android.keycofinder.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterShareDeviceModel
{
    /**
     * Package access, so code in the same package can set these directly without the setters.
     */
    String user_key, link;

    public RegisterShareDeviceModel(String user_key, String link)
    {
        this.user_key = user_key;
        this.link = link;
    }

    @Override
    public String toString()
    {
        return "RegisterShareDeviceModel{" +
                "user_key='" + user_key + '\'' +
                ", link='" + link + '\'' +
                '}';
    }

    public String getUser_key()
    {
        return user_key;
    }

    public void setUser_key(String user_key)
    {
        this.user_key = user_key;
    }

    public String getLink()
    {
        return link;
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("user_key", user_key);
            jsonObject.put("link", link);
        }
        catch (JSONException e)
        {
            // Printed only; the object is returned even when a put failed.
            e.printStackTrace();
        }
        return jsonObject;
    }
}
