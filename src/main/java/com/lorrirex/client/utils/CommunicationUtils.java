/*
 * Helpers for contacting a person by phone call, WhatsApp or Telegram through Android intents,
 * plus phone-number checking and normalization. callPhone and callMessenger check their inputs
 * first and show an explanatory dialog through Alert when nothing can be opened or when starting
 * the intent throws. callMessenger picks which bottom-sheet menu to show from the contact details
 * that exist, then maps the chosen item to a link built by whatsApp or telegram.
 */
package com.lorrirex.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.cocosw.bottomsheet.BottomSheet;
import com.lorrirex.client.R;

public class CommunicationUtils {

    public static boolean isPhone(String phone) {
        return PhoneNumberUtils.isGlobalPhoneNumber(phone);
    }

    /**
     * Strips every non-digit; a number starting with +7 then has its leading 7 replaced by 8. For
     * example, "+7 (912) 345-67-89" becomes "79123456789", and after substring(1) with the "8"
     * prefix it becomes "89123456789". Null yields an empty string.
     */
    public static String formatPhone(String phone) {
        if (phone != null) {
            if (phone.startsWith("+7")) {
                return "8" + phone.replaceAll("[\\D]","").substring(1);
            } else {
                return phone.replaceAll("[\\D]","");
            }
        } else {
            return "";
        }

    }

    /**
     * Opens the dialer with the number prefilled rather than placing the call; a null or empty
     * number, or a failure to start the dialer, shows a dialog instead.
     */
    public static void callPhone(Context context, String phone) {
        if (phone != null && !phone.isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Alert.showDialog(context, context.getString(R.string.imposible), context.getString(R.string.cannot_phone_call));
            }
        } else {
            Alert.showDialog(context, context.getString(R.string.imposible), context.getString(R.string.no_phone_number));
        }
    }

    public static void callMessenger(Activity activity, String phone, String telegram) {
        // Both handles present selects the combined menu, only a phone selects WhatsApp, and only
        // a Telegram nickname selects Telegram. When both are missing, the menu value is unused
        // because the dialog branch runs.
        int menu = telegram != null && !telegram.isEmpty() ? R.menu.send_message_menu :  R.menu.send_message_whatsapp;
        if (phone == null || phone.isEmpty())
            menu = R.menu.send_message_telegram;
        if ((telegram == null || telegram.isEmpty()) && (phone == null || phone.isEmpty())) {
            Alert.showDialog(activity, activity.getString(R.string.imposible), activity.getString(R.string.guide_dont_have_messenger));
        } else {
            new BottomSheet.Builder(activity).title(R.string.open_in).sheet(menu).listener((dialog, which) -> {
                // Item ids other than telegram and whatsapp are ignored, and the sheet simply
                // closes.
                switch (which) {
                    case R.id.telegram:
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(telegram(telegram))));
                        } catch (Exception e) {
                            Alert.showDialog(activity, activity.getString(R.string.error), activity.getString(R.string.messenger_not_set));
                            e.printStackTrace();
                        }
                        break;
                    case R.id.whatsapp:
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(whatsApp(phone)));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Alert.showDialog(activity, activity.getString(R.string.error), activity.getString(R.string.messenger_not_set));
                            e.printStackTrace();
                        }
                        break;
                }
            }).show();

        }
    }


    /**
     * The phone is appended exactly as passed in; formatPhone is not applied here.
     */
    private static String whatsApp(String phone) {
        return "https://api.whatsapp.com/send?phone=" +
                phone;
    }

    public static String telegram(String guideNickname) {
        return "tg://resolve?domain=" + guideNickname;
    }

}
