/*
 * Checks the catalog screen that the add-ons button opens. One test compares each grid item's name
 * and logo centre colour with the served catalog, then follows a tap into the detail screen. The
 * other test serves a truncated JSON catalog and then a site with no catalog, and expects a toast
 * for each and an empty grid.
 */
package com.app.oneworldwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadHosts;

public class CatalogTest extends AppHarness {

    @Test
    public void gridShowsEachAppAndATapOpensItsDetails() throws Exception {
        serve(DownloadHosts.WWW);
        ListActivity list = openCatalog(launch());
        // The three entries come from the catalog under DownloadHosts.WWW, and positions 0 to 2
        // are checked in that order.
        assertEquals(3, list.mRecyclerView.getAdapter().getItemCount());
        String[] names = {"Player", "Weather", "Games"};
        int[] colours = {0xFFC62828, 0xFF0277BD, 0xFFF9A825}; // the centres of their logos
        for (int i = 0; i < names.length; i++) {
            View item = list.mRecyclerView.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names[i], ((TextView) item.findViewById(R.id.item_name)).getText().toString());
            assertEquals(colours[i], centre((ImageView) item.findViewById(R.id.item_logo)));
        }
        DetailActivity detail = openDetail(list, 2);
        assertEquals(colours[2], centre(detail.mImage));
        // The detail screen prefixes each value with its label and " :  ", with two spaces after
        // the colon.
        assertEquals("Name :  Games", detail.mname.getText().toString());
        assertEquals("Description :  A collection of arcade games.", detail.mDescription.getText().toString());
        assertEquals("Adult :  yes", detail.madult.getText().toString());
    }

    @Test
    public void catalogThatIsNotJsonOrMissingIsToasted() throws Exception {
        serveOnly("www.apkcatalog.example/Applications/appks.txt", "{\"apks\": [");
        ListActivity list = openCatalog(launch());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Json parsing error: "));
        assertEquals(0, list.mRecyclerView.getAdapter().getItemCount());
        // The first server is stopped so that the empty site answers the second launch.
        stopHosts();
        serveOnly();
        openCatalog(launch());
        assertEquals("Couldn't get json from server. Check LogCat for possible errors!", ShadowToast.getTextOfLatestToast());
    }

    private static int centre(ImageView view) {
        // getPixel returns ARGB, which is why every expected colour carries an opaque 0xFF alpha.
        Bitmap logo = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2);
    }
}
