/*
 * Starts the program with a text message already waiting on its push port and with heartbeat push
 * enabled. It checks that the message body runs as script, and that a start just after the
 * heartbeat alarm opens the heartbeat page. Both tests share one running program, set up once for
 * the class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.TestApp.waitFor;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sk.jclient.Main;

/** Push: a text message waiting on the JAD's push port at start, and the heartbeat alarm. */
public class PushTest {
	private static AppController app;

	@BeforeClass
	public static void startProgram() throws Exception {
		// The message is sent before the program starts, so it is already waiting on port 5003,
		// which the MIDlet-Push-1 line registers.
		MessageConnection phone = (MessageConnection) Connector.open("sms://+15550100:5003");
		TextMessage message = (TextMessage) phone.newMessage(MessageConnection.TEXT_MESSAGE);
		message.setPayloadText("var pushed = 'yes'; navigator.next('/CA/index.skml')");
		phone.send(message);
		phone.close();
		app = TestApp.start("MIDlet-Push-1: sms://:5003, com.sk.jclient.Main, *\n"
				+ "HeartbeatPushEnabled: true\nUpdateTime: 60000\nHeartbeatPushXML: T/beat.skml\n");
	}

	@Test
	public void aTextMessageWaitingOnThePushPortAtStartRunsAsScript() throws Exception {
		assertEquals("yes", waitFor("pushed", "yes"));
	}

	@Test
	public void aStartJustAfterTheHeartbeatAlarmOpensItsPage() throws Exception {
		String alarm = "";
		// Polls for up to 400 times 50 ms, 20 s, until the program has stored its alarm time.
		for (int i = 0; i < 400 && alarm.length() == 0; i++) {
			Thread.sleep(50);
			alarm = app.getSetting("push_alarm_time");
		}
		long time = Long.parseLong(alarm);
		// registerAlarm returns the previously registered time, so equality shows the program had
		// registered its alarm for exactly the stored time.
		assertEquals(time, PushRegistry.registerAlarm(Main.class.getName(), time));
		// a start 1 s after the alarm time: the alarm is moved back rather than the clock forward
		app.saveBytes("push_alarm_time", Long.toString(System.currentTimeMillis() - 1000).getBytes());
		app.storage.write("T/beat.skml", "<Page name=\"beat\"/>".getBytes());
		app.launch();
		for (int i = 0; i < 100 && !"beat".equals(TestApp.page()); i++) {
			Thread.sleep(20);
		}
		assertEquals("beat", GameScreen.getInstance().rootPanel.getName());
	}
}
