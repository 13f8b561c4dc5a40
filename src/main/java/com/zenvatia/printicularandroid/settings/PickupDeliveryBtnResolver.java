/*
 * Maps a print service id, the chosen store and the device's current country to one
 * PickupDeliveryBtnSettings constant that styles the pickup and delivery buttons. It also lists
 * the countries whose default print service offers pickup, and their localized names. Most service
 * ids map to a fixed constant, while a few inspect the store's retailer id, name or type to choose
 * between variants. Unmatched ids fall back to a default chosen by country.
 */
package com.zenvatia.printicularandroid.settings;

import android.content.Context;

import com.galvaren.printicularsdk.model.jsonapi.Store;
import com.zenvatia.printicularandroid.extensions.ContextExtensionsKt;

import java.util.ArrayList;
import java.util.List;

public class PickupDeliveryBtnResolver {

    /**
     * store may be null, and each helper that reads it checks for null before falling back to its
     * default constant. The current country is looked up even when the chosen branch does not use
     * it.
     */
    public static PickupDeliveryBtnSettings getSettings(Context context, int serviceId, Store store) {

        PickupDeliveryBtnSettings settings;
        CountrySettings countrySettings = ContextExtensionsKt.getCurrentCountry(context);

        switch (serviceId) {
            case 2:
                settings = getWalgreensSettings(store);
                break;
            case 1:
                settings = PickupDeliveryBtnSettings.WAREHOUSE;
                break;
            case 15:
                settings = getTimpsonSettings(store);
                break;
            case 13:
                settings = getIndependentsSettings(store);
                break;
            case 7:
                // This is the only branch that passes the country to a helper. For example, id 7
                // in the US with a store whose name lacks the matched text yields the same
                // constant as id 23.
                settings = getKodakSettings(store, countrySettings.getCountryInfo().getCountryCode());
                break;
            case 34:
                settings = PickupDeliveryBtnSettings.KITAMURA;
                break;
            case 14:
                settings = PickupDeliveryBtnSettings.FUJIUK;
                break;
            case 26:
                settings = PickupDeliveryBtnSettings.FUJIAFRICA;
                break;
            case 17:
                settings = PickupDeliveryBtnSettings.TARGET;
                break;
            case 18:
                settings = PickupDeliveryBtnSettings.BARTELL;
                break;
            case 19:
                settings = PickupDeliveryBtnSettings.WALMART;
                break;
            case 20:
                settings = PickupDeliveryBtnSettings.SAMSCLUB;
                break;
            case 45:
                settings = getGetPixSettings(store);
                break;
            case 24:
                settings = PickupDeliveryBtnSettings.FOTOFIRST;
                break;
            case 23:
                settings = PickupDeliveryBtnSettings.CVS;
                break;
            default:
                // Codes are compared ignoring case, so "gb" and "GB" both select DEFAULT_GB; any
                // other code, including null, ends at DEFAULT.
                if ("GB".equalsIgnoreCase(countrySettings.getCountryInfo().getCountryCode())) {
                    settings = PickupDeliveryBtnSettings.DEFAULT_GB;
                } else if ("NZ".equalsIgnoreCase(countrySettings.getCountryInfo().getCountryCode())) {
                    settings = PickupDeliveryBtnSettings.DEFAULT_NZ;
                } else {
                    settings = PickupDeliveryBtnSettings.DEFAULT;
                }
                break;
        }
        return settings;
    }

    /**
     * Keeps the order of CountrySettings.values(), filtered to countries whose default print
     * service reports pickup as available.
     */
    public static List<CountrySettings> getPickupCountries() {
        List<CountrySettings> result = new ArrayList<>();
        for (CountrySettings countrySettings : CountrySettings.values()) {
            if (countrySettings.getDefaultPrintServiceSettings().isPickupAvailable()) {
                result.add(countrySettings);
            }
        }
        return result;
    }

    /**
     * The result lines up with the input by index, so entry i is the localized name of
     * countrySettingsList.get(i).
     */
    public static List<String> getCountryNames(Context context, List<CountrySettings> countrySettingsList) {
        List<String> result = new ArrayList<>();
        for (CountrySettings countrySettings : countrySettingsList) {
            result.add(context.getString(countrySettings.getCountryInfo().getCountryStringId()));
        }
        return result;
    }

    /**
     * The retailer id comparison is case-sensitive; a null store or any other id gives this
     * service's standard constant.
     */
    private static PickupDeliveryBtnSettings getWalgreensSettings(Store store) {
        if (store != null) {
            if ("DR".equals(store.getRetailerId())) {
                return PickupDeliveryBtnSettings.DUANE_READE;
            }
        }
        return PickupDeliveryBtnSettings.WALGREENS;
    }

    private static PickupDeliveryBtnSettings getKodakSettings(Store store, String countryCode){
        if("US".equalsIgnoreCase(countryCode)){
            // The name test is a case-sensitive substring match, and a null store or name counts
            // as no match.
            if(store != null && store.getName() != null && store.getName().contains("NAVARRO")){
                return PickupDeliveryBtnSettings.NAVARRO;
            } else{
                return PickupDeliveryBtnSettings.CVS;
            }
        } else{
            //outside the US it's the same as default (Local pickup)
            return PickupDeliveryBtnSettings.DEFAULT;
        }
    }

    private static PickupDeliveryBtnSettings getTimpsonSettings(Store store) {
        if (store != null) {
            if ("snappy".equals(store.getRetailerId())) {
                return PickupDeliveryBtnSettings.SNAPPY;
            }
        }
        return PickupDeliveryBtnSettings.TIMPSON;
    }

    private static PickupDeliveryBtnSettings getIndependentsSettings(Store store) {
        // A case-sensitive substring test on the store type; without a match this returns the
        // generic DEFAULT, not the country-based one.
        boolean isTeds = store != null && store.getStoreType() != null && store.getStoreType().contains("TEDS");
        if (isTeds) {
            return PickupDeliveryBtnSettings.TEDS;
        }
        return PickupDeliveryBtnSettings.DEFAULT;
    }

    /**
     * The store type is lowercased before each substring test, and the tests run in a fixed order,
     * so a type containing several keywords takes the first match. With no store, no type or no
     * match, the result is KIOSK.
     */
    private static PickupDeliveryBtnSettings getGetPixSettings(Store store) {
        if (store != null && store.getStoreType() != null) {
            if (store.getStoreType().toLowerCase().contains("staples")) {
                return PickupDeliveryBtnSettings.STAPLES;
            }
            if (store.getStoreType().toLowerCase().contains("loblaws")) {
                return PickupDeliveryBtnSettings.LOBLAWS;
            }
            if (store.getStoreType().toLowerCase().contains("fujifilmca")) {
                return PickupDeliveryBtnSettings.FUJICA;
            }
            if (store.getStoreType().toLowerCase().contains("getpixca")) {
                return PickupDeliveryBtnSettings.GETPIX;
            }

        }
        return PickupDeliveryBtnSettings.KIOSK;
    }
}
