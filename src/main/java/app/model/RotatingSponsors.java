/*
 * Rotates through a fixed sponsor list and keeps the current position in stored preferences. The
 * preference key is a resource string plus this instance's key, so each rotation is remembered
 * separately. The stored index is 1-based, with 0 meaning no sponsor has been shown yet.
 */
package app.model;

import app.display.PreferenceHelper;
import de.renritia.activity.Application;
import de.tvoppum.app.R;

import java.io.Serializable;

public class RotatingSponsors implements Serializable {

    private final Sponsor [] sponsors;
    private final String key;

    public RotatingSponsors(Sponsor[] sponsors, String key) {
        this.key = key;
        this.sponsors = sponsors;
    }

    public int count(){
        return sponsors.length;
    }

    public Sponsor currentSponsor(){
        // The empty check stops currentSponsor and nextSponsor from calling each other endlessly
        // when there is nothing to show.
        if (count() == 0) return null;

        int index = loadIndex();
        // An unset or out-of-range index advances first. For example, with three sponsors a stored
        // 0 or 5 becomes 1, and the first sponsor is returned.
        if (index == 0 || index > sponsors.length){
            return nextSponsor();
        }

        return sponsors[index - 1];
    }

    public boolean isEmpty() {
        return (sponsors == null || sponsors.length == 0);
    }

    public int loadIndex(){
        return PreferenceHelper.getInt(Application.getInstance().getString(R.string.save_last_loading_sponsor) + key, 0);
    }

    public Sponsor nextSponsor(){
        int index = loadIndex();

        index ++;

        if (index > sponsors.length){
            index = 1;
        }

        storeIndex(index);

        return currentSponsor();
    }

    public void reset(){
        storeIndex(0);
    }

    public void storeIndex(int index){
        PreferenceHelper.putInt(Application.getInstance().getString(R.string.save_last_loading_sponsor) + key, index);
    }
}
