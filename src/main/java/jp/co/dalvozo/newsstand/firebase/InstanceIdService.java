/*
 * Fetches the current Firebase instance-ID token whenever it refreshes and passes it to
 * SettingsApplier.setPushToken, as onNewToken does in CloudMessagingService.
 */
package jp.co.dalvozo.newsstand.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import app.settings.SettingsApplier;

@SuppressWarnings("NullableProblems")
public class InstanceIdService extends FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
		String token = FirebaseInstanceId.getInstance().getToken();

		SettingsApplier.setPushToken(token);
	}
}
