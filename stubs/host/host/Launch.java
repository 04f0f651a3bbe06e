/*
 * The start: runs the app on Robolectric's stand-in device, as a tablet (or a phone with
 * -Ddevice=phone), through Host. With no steps it opens the app, writes the screen to
 * target/screen.png and prints its texts. -Dsteps takes ';'-separated steps:
 *   type ID TEXT   click ID-OR-TEXT   tap X Y   swipe X1 Y1 X2 Y2   back   wait SECONDS
 *   launch (the app's icon again)   push MESSAGE   shot NAME   show
 */
package host;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	public static final String TABLET = "w1280dp-h800dp-land";
	public static final String PHONE = "w360dp-h640dp-port";

	@Test
	public void run() throws Exception {
		RuntimeEnvironment.setQualifiers("phone".equals(System.getProperty("device")) ? PHONE : TABLET);
		Host host = new Host();
		host.launch();
		for (String step : System.getProperty("steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			System.out.println("> " + step);
			String[] words = step.split(" ", 2);
			String rest = words.length > 1 ? words[1] : "";
			switch (words[0]) {
			case "type":
				String[] field = rest.split(" ", 2);
				host.type(field[0], field.length > 1 ? field[1] : "");
				break;
			case "click":
				host.click(rest);
				break;
			case "tap":
			case "swipe":
				String[] at = (rest + " " + rest).split(" ");
				host.swipe(Float.parseFloat(at[0]), Float.parseFloat(at[1]), Float.parseFloat(at[2]), Float.parseFloat(at[3]));
				break;
			case "back":
				host.back();
				break;
			case "launch":
				host.launch();
				break;
			case "wait":
				host.settle((long) (Double.parseDouble(rest) * 1000));
				break;
			case "push":
				Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
				message.setPackage(RuntimeEnvironment.getApplication().getPackageName());
				message.putExtra("msg", rest);
				host.runService(message);
				host.settle();
				break;
			case "shot":
				host.shot(new File("target", rest + ".png"));
				break;
			case "show":
				System.out.println("shown: " + host.texts());
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
		}
		if (host.top() == null) {
			System.out.println("the app has closed");
			return;
		}
		host.shot(new File("target/screen.png"));
		System.out.println("shown: " + host.texts());
	}
}
