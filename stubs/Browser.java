import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the browser that OM modifies, which is not part of this project: it only shows
 * an empty form titled <code>Browser</code>, so that a launch can be seen.
 */
public class Browser extends MIDlet {

	public void startApp() {
		Display.getDisplay(this).setCurrent(new Form("Browser"));
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
