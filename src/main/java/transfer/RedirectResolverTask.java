/*
 * Opens a connection to the request URL, reads the first Location response header and passes it to
 * SafeBoxUtils.parseRedirectResponse, which fills the result; TransferTask then hands that result
 * to the listeners. The request's method is not applied, so the connection uses its default GET.
 */
package transfer;

import com.lantavia.safebox.SafeBoxUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public final class RedirectResolverTask extends TransferTask {

	private TransferInfo fetchRedirect(TransferInfo... params) {
		
		result = new TransferInfo();
		if(params.length == 0)
			return result;
		
		request = params[0];
		// Zero matches no STATE_ constant; here it changes only when the header is missing or an
		// exception occurs.
		result.state = 0;
		result.setAction(request.action).url = request.url;
		
		try {
			
			HttpURLConnection con;
			URL url = new URL(request.url);
			con = (HttpURLConnection) url.openConnection();
			con.setReadTimeout(0); // forever
			con.setConnectTimeout(0); // forever
			con.setUseCaches(false);
			con.connect();
			
			List<String> locations = con.getHeaderFields().get("location");
			// A missing header and an empty list are treated alike; when there are several values,
			// only the first is used.
			if(locations == null || locations.size() == 0) {
				result.state = TransferInfo.STATE_ERROR_LOCATION;
			} else {				
				// let safebox parse the result
				SafeBoxUtils.parseRedirectResponse(locations.get(0), result);
			}
			con.disconnect();
			
			return result;
			
		} catch (Exception e) {
			// sth went wrong
			e.printStackTrace();
			// Any failure, including a malformed URL, is reported as STATE_ERROR_COMM.
			result.state = TransferInfo.STATE_ERROR_COMM;
			return result;
		}
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchRedirect((TransferInfo[]) params);
	}
}
