/*
 * Holds the seven strings of a social sign-in registration and copies them into a JSONObject for a
 * request body, with each key spelled exactly as its field.
 */
package com.obvetia.android.keycofinder.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body that registers a user signed in through Google, Facebook or Kakao.
 */
public class UserRegisterModel
{
    String device_uid, user_uid, sns_uid, phone_number, phone_type, gcmid, user_name;

    public UserRegisterModel(String device_uid, String user_uid, String sns_uid, String phone_number,
                             String phone_type, String gcmid, String user_name)
    {
        this.device_uid = device_uid;
        this.user_uid = user_uid;
        this.sns_uid = sns_uid;
        this.phone_number = phone_number;
        this.phone_type = phone_type;
        this.gcmid = gcmid;
        this.user_name = user_name;
    }

    public JSONObject toJSON()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // A null field removes its key from the object, so it is left out of the JSON rather
            // than sent as null.
            jsonObject.put("device_uid", device_uid);
            jsonObject.put("user_uid", user_uid);
            jsonObject.put("sns_uid", sns_uid);
            jsonObject.put("phone_number", phone_number);
            jsonObject.put("phone_type", phone_type);
            jsonObject.put("gcmid", gcmid);
            jsonObject.put("user_name", user_name);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // If a put throws, the keys added before it are still returned.
        return jsonObject;
    }
}
