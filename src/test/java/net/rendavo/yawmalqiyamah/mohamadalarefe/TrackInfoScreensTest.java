/*
 * Runs the same check on three podcast screens: their row titles, the info dialog for the tagged
 * first episode, an untagged episode, and the live stream's status. A stream address without a
 * status page ends in a toast. ScreenHost supplies the media, tags, services and stub feed host.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreensTest {

    /** Opens the screen and shows the info of an episode with tags, one without, and the live stream. */
    private <S extends PodcastTrackInfoActivity> void check(Class<S> type, List<String> rows,
            Function<S, String> artist, Function<S, String> comment) {
        ScreenHost host = new ScreenHost();
        // open returns only once the list has a view for every row.
        ActivityController<S> controller = host.open(type);
        S screen = controller.get();
        // Rows come back as plain titles, so every status text is empty.
        assertEquals(rows, ScreenHost.rows(screen));

        // an episode's tags
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem() {
            @Override
            public int getGroupId() {
                return 6;
            }

            @Override
            public int getItemId() {
                return 0;
            }
        });
        // Done when infoItem is cleared and an alert dialog is the latest dialog.
        host.services.await(() -> screen.infoItem == null && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tagged artist", artist.apply(screen));
        // The dialog message starts with the row title, followed by the tagged artist on its own
        // line.
        assertTrue(message().startsWith(rows.get(0) + "\nTagged artist\n"));

        // the next episode has no tags: the previous one's are not kept
        screen.openEpisode(1);
        host.services.await(() -> screen.infoItem == null && message().startsWith(rows.get(1)));
        // Artist is empty, not the first episode's value.
        assertEquals("", artist.apply(screen));

        // the live stream's station
        screen.openEpisode(2);
        host.services.await(() -> screen.infoItem == null && message().startsWith("Live radio"));
        // The comment begins with the stream's online state and its listener counts.
        assertTrue(comment.apply(screen).startsWith("Online\nListeners: 12 (9 unique)"));

        // a stream without a status page
        screen.playlist.getItem(2).uri = "http://stream.podcast.invalid:8000/radio/";
        screen.openEpisode(2);
        host.services.await(() -> screen.infoItem == null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // The screen is torn down first. host.stop then destroys every service ServiceHost
        // created.
        controller.pause().stop().destroy();
        host.stop();
    }

    private static String message() {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Gives "" when the latest dialog has no message view, so wait conditions stay false.
        return view != null ? view.getText().toString() : "";
    }

    @Test
    public void podcast31346ShowsItsEpisodesAndTheirInfo() {
        // Each screen stores artist and comment in its own fields, so accessors for them are
        // passed in.
        check(Podcast31346.class, List.of("Lecture one", "Lecture two", "Live radio"),
                s -> s.trackArtist, s -> s.trackComment);
    }

    @Test
    public void podcast31347ShowsItsEpisodesAndTheirInfo() {
        check(Podcast31347.class, List.of("Part one", "Part two", "Live radio"),
                s -> s.detailArtist, s -> s.detailComment);
    }

    @Test
    public void podcast31356ShowsItsEpisodesAndTheirInfo() {
        check(Podcast31356.class, List.of("Session one", "Session two", "Live radio"),
                s -> s.trackArtist, s -> s.trackComment);
    }
}
