/*
 * The start (an example, not a test): a new phone with the stand-ins places one widget, runs
 * until idle and prints what the widget shows. Surefire's own patterns leave it out; run it with
 * mvn -q test -Dtest=NewsWidgetStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import android.view.View;
import android.widget.TextView;

import com.skt.newswidget.R;
import com.skt.newswidget.WidgetUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsWidgetStart {

	@Test
	public void start() throws Exception {
		DcdClient.clear();
		OmpServer omp = new OmpServer();
		AndroidHost host = new AndroidHost();
		Phone.setUp(host.app, "01012345678");
		try {
			int id = host.placeWidget();
			host.run(3000);

			View widget = host.widgetView(id);
			System.out.println("widget " + id + " placed");
			for (int title : new int[] { R.id.news_title_1, R.id.news_title_2, R.id.news_title_3 }) {
				System.out.println("  title: \"" + ((TextView) widget.findViewById(title)).getText() + "\"");
			}
			System.out.println("  updated: \"" + ((TextView) widget.findViewById(R.id.news_info_update_date)).getText() + "\"");
			System.out.println("join requests over HIPRI: " + MobileNetwork.hipriRequests);
			System.out.println("join state: " + WidgetUpdateService.getWidgetInfo() + " (3: not a member yet, terms agreement asked on opening the list)");
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		} finally {
			omp.stop();
			Phone.remove();
			DcdClient.clear();
		}
	}
}
