/*
 * Drives the ShowAd screen through Phone, with the StandInServer answering as proxy. Each test
 * restarts HelloMIDlet and waits for ShowAd in STATE_AD, then checks the promotion URL asked, the
 * fields read from the reply, the id kept in record 1 of the store "Myrs", and where each key or
 * tap leads. StandInServer.ad offers the app after the lastid it receives, so each start moves one
 * step through APPS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ad screen against the stand-in promotion server; the record store lives from one start to the next, so the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdScreenTest {

    /**
     * Only the first call in the JVM creates the StandInServer and sets the proxy; later calls
     * reinitialise the MIDlet and keep the record store.
     */
    private static ShowAd startAd() throws Exception {
        Phone.start(true);
        ShowAd ad = Phone.current(ShowAd.class);
        assertEquals(ShowAd.STATE_AD, ad.currentState);
        return ad;
    }

    private static String lastPromoRequest() {
        // Icon requests land in the same log, and the log grows across tests, so only the newest
        // promotion request belongs to this start.
        List<String> asked = Phone.standIn.requests.stream().filter(url -> url.contains("promotion2.aspx")).toList();
        return asked.get(asked.size() - 1);
    }

    private static String storedId() throws Exception {
        // With createIfNecessary false this throws when the store is absent.
        RecordStore store = RecordStore.openRecordStore("Myrs", false);
        assertEquals(1, store.getNumRecords());
        return new String(store.getRecord(1));
    }

    @Test
    public void aFirstStartAsksWithLastId101AndStoresTheAdId() throws Exception {
        ShowAd ad = startAd();
        // A fresh store sends lastid 101, which matches no APPS id, so ad() answers with index 0,
        // app 201.
        assertEquals("http://promo.example/promotion/promotion2.aspx?screentype=1&appid=18&lastid=101", lastPromoRequest());
        assertEquals("Star Racer", ad.recommededgame);
        assertEquals(StandInServer.APPS[0][2], ad.gamedescr);
        assertEquals(48, ad.image.getWidth());
        assertEquals("201", storedId());
    }

    @Test
    public void bNextStartAsksAfterTheStoredIdAndUpdatesIt() throws Exception {
        ShowAd ad = startAd();
        // ad("201") finds index 0 and answers index (0 + 1) % 3 = 1, which is Word Hunt with id
        // 202.
        assertTrue(lastPromoRequest().endsWith("&lastid=201"));
        assertEquals("Word Hunt", ad.recommededgame);
        assertEquals("202", storedId());
    }

    @Test
    public void cDownloadByLeftSoftKeyOrTapHandsTheAppUrlToThePlatform() throws Exception {
        ShowAd ad = startAd();
        String appurl = "http://promo.example/apps/" + ad.gameid + ".jad";
        assertEquals(appurl, ad.gameurl);
        // Both inputs land in the shared list, so two equal entries also show that no earlier test
        // added any.
        Phone.key(Phone.LEFT_SOFT);
        Phone.tap(10, 310);
        Phone.until(() -> Phone.platformRequests.size() == 2);
        assertEquals(List.of(appurl, appurl), Phone.platformRequests);
        assertEquals(ad, Phone.current(ShowAd.class));
    }

    @Test
    public void dSkipByRightSoftKeyOrTapOpensTheGame() throws Exception {
        startAd();
        // The ad is started again between the two inputs because the first skip leaves it.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.current(ChaosTheory.class);
        startAd();
        Phone.tap(230, 310);
        Phone.current(ChaosTheory.class);
    }

    @Test
    public void eUpAndDownScrollALongDescriptionLineByLineNeverAboveItsStart() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Myrs", false);
        // Earlier tests leave whichever id they reached; 203 is index 2, so the answer wraps to
        // index (2 + 1) % 3 = 0, the long description.
        store.setRecord(1, "203".getBytes(), 0, 3);
        ShowAd ad = startAd();
        assertEquals(StandInServer.APPS[0][2], ad.gamedescr);
        Phone.until(() -> ad.font.scroll);
        // Each DOWN moves the offset by -20 and each UP by +20, but UP at offset 0 stays at 0.
        Phone.key(Phone.UP);
        assertEquals(0, ad.scrollOffset);
        Phone.key(Phone.DOWN);
        assertEquals(-20, ad.scrollOffset);
        Phone.key(Phone.DOWN);
        assertEquals(-40, ad.scrollOffset);
        Phone.key(Phone.UP);
        assertEquals(-20, ad.scrollOffset);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals(0, ad.scrollOffset);
        assertEquals(0, ad.count);
    }

    /** Last, as it leaves the stand-in answering the ad request with the given replies. */
    @Test
    public void fWhenTheServerCouldNotConnectOrTheIconFailsTheGameOpens() throws Exception {
        // The path gone.png does not match StandInServer.ICON, so answer() gives 404 for the icon.
        String noIcon = "id=204#title=Gone#imageurl=http://promo.example/promotion/icon/gone.png#description=Gone#appurl=x#";
        for (String reply : new String[] {"Could not connect to the database", noIcon}) {
            // Swapping the root context sends ad requests to the fixed reply while every other
            // path still goes through answer().
            Phone.standIn.server.removeContext("/");
            Phone.standIn.server.createContext("/", exchange -> {
                if (!exchange.getRequestURI().getPath().endsWith("promotion2.aspx")) {
                    Phone.standIn.answer(exchange);
                    return;
                }
                exchange.sendResponseHeaders(200, reply.length());
                exchange.getResponseBody().write(reply.getBytes());
                exchange.close();
            });
            Phone.start(true);
            Phone.current(ChaosTheory.class);
        }
    }
}
