/*
 * Checks that F_I_A downloads images in the background, both from a list of addresses and from a
 * single one, and what its getters return before a download ends or for an address that fails.
 */
package com.tortato.eyemails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageFetchTest {
    private static final String FILES = "http://school-portal.example/files/";

    @BeforeClass
    public static void server() throws Exception {
        Screens.startServer();
    }

    @Test
    public void loadsEachAddressInTheBackgroundAndLeavesAMissingOneEmpty() {
        F_I_A images = new F_I_A(new ArrayList<>(Arrays.asList(FILES + "photo1.png", FILES + "missing.png", FILES + "topic1.png")));

        // Three entries once done; the one for the missing file reads back as null.
        Screens.waitFor("the images", () -> images.getImages().size() == 3);
        assertEquals(120, images.getImageById(0).getWidth());
        assertNull(images.getImageById(1));
        assertNotNull(images.getImageById(2));
        // Index 3 is past the three addresses and also reads null.
        assertNull(images.getImageById(3));
    }

    @Test
    public void anImageAskedForBeforeItsDownloadEndsIsNotThereYet() {
        F_I_A image = new F_I_A(FILES + "photo1.png");

        // Read at once after construction, the image is still null.
        assertNull(image.getImage());
        Screens.waitFor("the image", () -> image.getImage() != null);
    }
}
