/*
 * Loads locale data through the persister into static tables: native names to codes, the reverse
 * map, a text direction per code, and resolver mappings. Call load before any lookup; until then
 * the maps are empty and both iterator getters return null. The name and code iterators are both
 * built from one sorted name set, so position i in one matches position i in the other.
 */
package com.obvefen.locale;

import com.galranex.forms.storage.PersisterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.StringValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Locales {

    private static final Logger LOGGER = LoggerFactory.getLogger(Locales.class);

    // key = obvefen accepted native names (friendlies);value = ietf code
    private static Properties names2Codes = new Properties();

    /**
     * Keyed by locale code; getDirection returns the stored value, or null when the code has no
     * entry.
     */
    private static Properties codes2RTL = new Properties();

    // key = ietf codes; value = obvefen accepted native names
    private static Map<String, String> codes2Names = new HashMap<String, String>();


    /**
     * TreeSet keeps names in natural String order, which sets the order of both iterators.
     */
    private static Set<String> sortedFriendlies = new TreeSet<String>();

    /**
     * Both stay null until load reaches the point where it builds them.
     */
    private static ListIterator LOCALE_NAMES_LIST_ITERATOR = null;
    private static ListIterator LOCALE_CODES_LIST_ITERATOR = null;

    private static Properties localeMappings = new Properties();


    /**
     * Each of the three loads has its own try, so a failure in one still lets the later ones run.
     */
    public static void load() {
        try{
            PersisterManager.getPersister().loadLocaleNames(names2Codes);

            for (Iterator<Object> iterator = names2Codes.keySet().iterator(); iterator.hasNext();) {
                String friendly = (String) iterator.next();
                sortedFriendlies.add(friendly);

                String languageCode = names2Codes.getProperty(friendly);
                // If two names share one code, the name seen last in Properties hash order wins
                // here, so which name is kept is not predictable.
                codes2Names.put(languageCode, friendly);
            }

            List<StringValue> localeNames = new ArrayList<StringValue>();
            List<StringValue> localeCodes = new ArrayList<StringValue>();

            for (String friendly : sortedFriendlies) {
                localeNames.add(new StringValue(friendly));
                // Looks the code up by name again, so localeCodes stays aligned with localeNames
                // position by position.
                localeCodes.add(new StringValue(names2Codes.getProperty(friendly)));
            }

            LOCALE_NAMES_LIST_ITERATOR = new ListIterator(localeNames);
            LOCALE_CODES_LIST_ITERATOR = new ListIterator(localeCodes);

        }catch(Exception e){
            LOGGER.warn("Unable to load obvefen supported locales. Got exception " + e);
            // New empty maps make getNameForCode and getCodeForName return null for every input
            // after a failed load.
            names2Codes = new Properties();
            codes2Names = new HashMap<String, String>();
        }

        try{
            PersisterManager.getPersister().loadLocaleDirections(codes2RTL);
        }catch(Exception e){
            LOGGER.warn("Unable to load obvefen directions. All locales will be LTR. Got exception " + e);
        }

        try{
            PersisterManager.getPersister().loadLocaleMappings(localeMappings);
            // The resolver is handed the same Properties object that this class filled.
            ObvefenLocaleResolver.setLocaleMappings(localeMappings);
        }catch(Exception e){
            LOGGER.warn("Unable to load obvefen locale mappings (locale.mappings).", e);
        }

    }

    public static String getDirection(String code){
        // Null or empty input returns null without a lookup.
        if (code == null || code.length() == 0) {

            return null;

        }

        return codes2RTL.getProperty(code);

    }

    public static String getNameForCode(String code){
        return codes2Names.get(code);
    }

    public static String getCodeForName(String name){
        return names2Codes.getProperty(name);
    }

    /**
     * Returns the one instance that load built, not a new iterator per call.
     */
    public static ListIterator getLOCALE_NAMES_LIST_ITERATOR() {
        return LOCALE_NAMES_LIST_ITERATOR;
    }

    public static ListIterator getLOCALE_CODES_LIST_ITERATOR() {
        return LOCALE_CODES_LIST_ITERATOR;
    }

}
