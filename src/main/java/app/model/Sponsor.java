package app.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.calendar.CalendarUtils;
import de.renritia.activity.SponsorsActivity;

import java.io.Serializable;

public class Sponsor implements Serializable {
    public String logo;
    public String name;
    public String link;
    public int order;

    public String website;
    public String firstLink;
    public String secondLink;
    public String thirdLink;

    public Sponsor(String name, String link) {
        this.name = name;
        this.link = link;
    }

    public Sponsor(String logo, String name, String link, int order) {
        this.logo = logo;
        this.name = name;
        this.link = link;
        this.order = order;
    }

    public Sponsor(String logo, String name, String website, String link, String firstLink, String secondLink, String thirdLink) {
        this.logo = logo;
        this.name = name;
        this.website = website;
        this.link = link;

        this.firstLink = firstLink;
        this.secondLink = secondLink;
        this.thirdLink = thirdLink;
    }

    // tries the '|'-separated URLs from last to first until one can be opened
    private void openLinks(Context context, String link){
        // A null context or an empty link returns before the click is counted.
        if (context == null || TextUtils.isEmpty(link)) return;
        // The click is counted once per call, before any URL is tried, even if none of them opens.
        CalendarUtils.countSponsorClick();

        String [] urls = link.split("\\|");
        for (int i = urls.length - 1; i >= 0; i --){
            // Any exception from starting the intent is caught and ignored, so the next earlier
            // URL gets its turn.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(urls[i]));
                context.startActivity(browserIntent);
                return;
            }
            catch (Exception ex){ }
        }
    }

    public void openFirstLink(Context context){
        openLinks(context, firstLink);
    }

    public void openSecondLink(Context context){
        openLinks(context, secondLink);
    }

    public void openThirdLink(Context context){
        openLinks(context, thirdLink);
    }

    public void openSponsorPage(Context context){
        if (!TextUtils.isEmpty(link) && link.startsWith("sponsors://") && link.length() > 11){
            String sponsorId = link.substring(11);

            Intent intent = new Intent();
            intent.setClass(context, SponsorsActivity.class);
            intent.putExtra("sponsorId", sponsorId);
            context.startActivity(intent);
        }
        else{
            openLink(context);
        }
    }

    public void openLink(Context context){
      openLinks(context, link);
    }

}
