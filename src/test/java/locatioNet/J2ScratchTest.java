package locatioNet;

import mapserver.MapServer;
import org.junit.Test;

public class J2ScratchTest {
	@Test
	public void explore() throws Exception {
		MapServer server = MapServer.start(0);
		server.setBilling(new PaidBilling());
		Phone.start(server.port());
		Phone.waitAt(0x02000000, 113, 60000);
		System.out.println("AT MENU auth=" + NavProtocol.authLevel + " valid=" + NavProtocol.authValid);
		MapMIDlet.instance.switchScreen(0x03000000, 0);
		Phone.waitAt(0x03000000, 0, 5000);
		ItemRecord r = MapMIDlet.instance.mapView.cellValues[0];
		for (int i = 0; i < r.fields.length; i++) System.out.println("f" + i + "=" + r.fields[i]);
	}
}
