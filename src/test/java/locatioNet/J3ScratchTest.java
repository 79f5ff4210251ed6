package locatioNet;

import mapserver.MapServer;
import org.junit.Test;

public class J3ScratchTest {
	static void dump(String w) {
		BaseScreen s = Phone.screen();
		System.out.println("### " + w + ": " + Integer.toHexString(s.focusFlags) + "/" + s.screenState + " popup="
				+ (s.popupLines == null ? null : java.util.Arrays.asList(s.popupLines)) + " stack mode=" + MapMIDlet.instance.screenMode + " arg=" + MapMIDlet.instance.screenArg);
	}
	@Test
	public void explore() throws Exception {
		MapServer server = MapServer.start(0);
		server.setBilling(new PaidBilling());
		Phone.start(server.port());
		Phone.waitAt(0x02000000, 113, 60000);
		dump("menu");
		MapMIDlet.instance.switchScreen(0x03000005, 0);
		Thread.sleep(1500);
		dump("route");
		for (int i = 0; i < 7; i++) System.out.println("cell" + i + "=" + MapMIDlet.instance.mapView.cellValues[i]);
		Phone.press(-5);
		dump("after fire");
		Thread.sleep(1000);
	}
}
