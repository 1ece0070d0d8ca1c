/*
 * Keeps the uuids of vouchers the user has voided as a string set under "voucher_uuid_set" in the
 * private "voucher_prefs" shared preferences. markVoided adds a uuid, isVoided checks whether it
 * is stored, and pruneVouchers drops stored uuids that no longer match a voucher in a given list.
 * Each method reads the stored set into a new HashSet before using it, and the two writers save
 * that copy with a synchronous commit.
 */
package de.galdebex.app.android.apptitan.app.modules.voucher.store;

import android.content.Context;
import android.content.SharedPreferences;

import de.galdebex.app.android.apptitan.app.TitanApp;
import de.galdebex.app.android.apptitan.app.modules.voucher.model.VoucherItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VoucherPrefs {

    public static void pruneVouchers(List<VoucherItem> validVouchers){
        SharedPreferences prefs = TitanApp.getInstance().getSharedPreferences(
                "voucher_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> obsoleteUuids = new HashSet<String>();
        // The set from getStringSet must not be modified in place, so changes go into this copy,
        // which is then written back with putStringSet.
        Set<String> voucherSet = new HashSet<String>(
                prefs.getStringSet("voucher_uuid_set", new HashSet<String>()));

        /** look for obsolete uuids in stored set **/
        for (String voidedUuid: voucherSet){

            // A stored uuid is obsolete unless some voucher in the list has an equal uuid. For
            // example, stored {a, b} with vouchers [a] leaves {a}. An empty list removes every
            // stored uuid.
            boolean isObsolete = true;

            for (VoucherItem validVoucher : validVouchers) {

                /** uuid is still valid! **/
                if (voidedUuid.equals(validVoucher.getUuid()))
                    isObsolete = false;
            }
            if (isObsolete)
                obsoleteUuids.add(voidedUuid);
        }

        /** remove obsolete **/
        voucherSet.removeAll(obsoleteUuids);

        editor.putStringSet(
                "voucher_uuid_set",voucherSet);
        editor.commit();
    }

    public static boolean isVoided(String uuid){
        SharedPreferences prefs = TitanApp.getInstance().getSharedPreferences(
                "voucher_prefs",Context.MODE_PRIVATE);
        Set<String> voucherSet = new HashSet<String>(
                prefs.getStringSet("voucher_uuid_set",new HashSet<String>()));
        // Only exact string equality counts, so a uuid that was never marked is reported as not
        // voided.
        if (voucherSet.contains(uuid))
            return true;
        return false;
    }

    public static void markVoided(String uuid){
        SharedPreferences prefs = TitanApp.getInstance().getSharedPreferences(
                "voucher_prefs",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> voucherSet = new HashSet<String>(
                prefs.getStringSet("voucher_uuid_set",new HashSet<String>()));

        // Adding a uuid that is already stored leaves the set unchanged, so marking the same
        // voucher twice is harmless.
        voucherSet.add(uuid);

        editor.putStringSet(
                "voucher_uuid_set",voucherSet);
        editor.commit();
    }

}
