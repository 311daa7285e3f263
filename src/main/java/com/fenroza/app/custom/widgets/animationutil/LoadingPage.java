/*
 * Overlay that shows a loading view, shows random quips while waiting, and switches to a network
 * or general error view when a request fails. One Handler queues all the delayed work: initViews
 * posts the delayed show, and startLoading posts three message tasks at 3, 7 and 11 seconds.
 * showError, dismiss, hide and detaching from the window clear that queue. A click on the network
 * error view or the report action cancels pending messages, notifies the loading listener and
 * restarts loading. The report action also sends the error details saved by showError to the API
 * and, if that call fails, opens a mail chooser carrying the same details.
 */
package com.fenroza.app.custom.widgets.animationutil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.DeviceInfo;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.UserPreferences;
import com.rove.travel.app.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedByteArray;

public class LoadingPage extends FrameLayout implements View.OnClickListener {

	/**
	 * The same object as this page, because inflating with this as root returns the root. Its
	 * visibility is the page's own.
	 */
	View loadingLayout;
	private boolean showErrorView = true, showMessage = true;
	/**
	 * Once set by dismiss it is never cleared, so the delayed show and later showError calls leave
	 * the page hidden.
	 */
	private boolean dismissed = false;
	View loadingView;
	TextView titleView;
	TextView messageView;
	TextView reportButton;
	View networkErrorView;
	View otherErrorView;
	Runnable showRunnable;
	Runnable firstMessageTask;
	Runnable secondMessageTask;
	Runnable thirdMessageTask;
	Random random = new Random();
	/**
	 * Static, so every instance shares the one pool filled by the static block below, as well as
	 * messageIndex.
	 */
	private static ArrayList<String> messages = new ArrayList<>();
	static int messageIndex = 0;
	/**
	 * Created during construction, so posted tasks run on the thread that built the view.
	 */
	private Handler handler = new Handler();
	private LoadingListener loadingListener;
	private ErrorListener errorListener;
	private String errorMessage;
	/**
	 * screenName, apiName and errorBody are filled by showError and read when a report is sent.
	 * They stay null until showError runs.
	 */
	private String screenName; 
	private String apiName; 
	private String errorBody; 

	static {

		messages.add("Thank you for using Voyago. We appreciate it!");
		messages.add("Life is short. Smile while you still have teeth.");
		messages.add("True friends multiply the good in life.");
		messages.add("Love is beautiful. Friendship is better.");
		messages.add("Tell Hi to your lobster!");
		messages.add("Finding friends with the same disorder. Priceless.");
		messages.add("1 Universe. 9 Planets. 195 countries. And we’ve the privilege of meeting you.");
		messages.add("I don’t get drunk. I get awesome!");
		messages.add("You’re looking good today. Really!");
		messages.add("Use your smile to change the world today.");
		messages.add("Good friends don’t let you do stupid things…alone!");
		messages.add("Friends buy you lunch. Best friends eat your lunch.");
		messages.add("Are you weird? We like you ;)");
		messages.add("Thoughts create more noise than the voice.");
		messages.add("You look really cute doing that with your head.");
		messages.add("Someday I’ll be skinny. Today isn’t that day.");
		messages.add("The only difference between a good day and bad day is your attitude. Hope you’re having a good day!");
		messages.add("Do you enjoy long, romantic walks to the fridge? You’re just like us.");
		messages.add("I’m not lazy. I’m just on energy saving mode.");
		messages.add("Won’t be impressed with Technology until I can download food.");
		messages.add("You! Yes, you. You’re just beautiful, talented, amazing and simply the best at being you.");
		messages.add("The best things in life either make you fat, drunk or pregnant.");
		messages.add("When life gives you lemons, throw them at someone.");
		messages.add("Follow your heart but take your brain with you.");
		messages.add("We’re all born crazy. Some of us remain that way.");
		messages.add("Your life is your message to the world. Make sure it’s inspiring.");	
		messages.add("Life is not a fairy tale. If you lose your shoe at midnight, you’re drunk.");		
		messages.add("Every accomplishment starts with a decision to try. Start now!");
		messages.add("Don’t look back. You’re not going that way.");
		messages.add("Slow down and enjoy yourself a little more.");
		messages.add("Difficult roads often lead to beautiful destinations.");
		messages.add("Do what is right. Not what is easy.");
		messages.add("Every day is a new beginning. Take a deep breath and start again.");
		messages.add("Dream. Believe. Create. Succeed.");
		messages.add("Doubts kill more dreams than failure ever will.");
	}

	public LoadingPage(Context context) {
		super(context);
		initViews();
	}

	public LoadingPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public LoadingPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public interface LoadingListener {
		void onDismissed();
	}

	public interface ErrorListener {
		void onErrorShown();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.report_action:
			
			// Short summary sent with the report, holding the screen, the request URL, the error
			// text and the network type.
			final String errorMsg = (" Screen Name : " + screenName + "\n API Name : " + apiName +
					"\n API Error : " + errorMessage + "\nNetworkType :" + TextFormatter.getNetworkType(getContext()));
			ApiClient.getMainService().sendErrorReport(errorMsg, DeviceInfo.getDebugInfo(),"ERROR_REPORT", errorBody, new Callback() {
				// On success the response only goes to ApiClient.checkStatusPass. The page has
				// already returned to loading below.
				@Override public final void success(Object o, Response response) {
					ApiClient.checkStatusPass((JsonElement) o, response);
				}

				@Override public final void failure(RetrofitError error) {
					final Intent movie = new Intent(
							android.content.Intent.ACTION_SEND);
					// A non-empty response body is written to a log file and attached through
					// FileProvider. Otherwise a plain mailto intent without an attachment is used.
					if(!errorBody.equals("")) {
						movie.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { "errors@reports.example" });
						movie.putExtra(android.content.Intent.EXTRA_STREAM,
								FileProvider.getUriForFile(
										getContext(),
										getContext().getString(R.string.error_log_file_provider_authority), TextFormatter.createLogFile(getContext(), errorBody)));
						movie.setType("text/html");
						// Lets the app that receives the intent read the content URI of the
						// attached log file.
						movie.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						movie.setAction(Intent.ACTION_SENDTO);
						movie.setData(Uri.parse("mailto:errors@reports.example"));
					}

					movie.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							"Error Report from " + UserPreferences.getFullName()
							+ " NetworkType :" + TextFormatter.getNetworkType(getContext()) );

					// The body starts with blank lines so the user has room to type above the
					// collected details.
					String report = "User Feedback : \n\n\n\n\n";
					report += "Error on screen : " + screenName + "\n";
					report += "Error : " + errorMessage + "\n";
					report += "API Name : " + apiName + "\n";
					report += "App Version : " + DeviceInfo.getAppVersionName(getContext()) + "("
							+ DeviceInfo.getAppVersionCode(getContext()) + ")" + "\n";
					report += "Device Name : " + DeviceInfo.getDeviceModel() + "\n";
					report += "Android Version : " + DeviceInfo.getAndroidVersion() + "\n\n";
					report += "Unique Id : " + UserPreferences.getUuid() + "\n\n";
					movie.putExtra(android.content.Intent.EXTRA_TEXT, report);
					
					getContext().startActivity(
							Intent.createChooser(movie, "Report Error .."));
				}
			});
			
			// Pending message tasks are removed before startLoading posts new ones. Without this
			// each click would queue another set, and messages would change more often.
			if (loadingView != null) {
				if (firstMessageTask != null) {
					handler.removeCallbacks(firstMessageTask);
				}
				if (secondMessageTask != null) {
					handler.removeCallbacks(secondMessageTask);
				}
				if (thirdMessageTask != null) {
					handler.removeCallbacks(thirdMessageTask);
				}
			}
			
			// The listener hears of the dismissal before loading restarts, and while the report
			// request is still in flight.
			if (loadingListener!=null) {
				loadingListener.onDismissed();
			}
			
			startLoading();
			
			break;
			
		// Retry from the network error view does the same restart without sending a report.
		case R.id.network_error_view:

			if (loadingView != null) {
				if (firstMessageTask != null) {
					handler.removeCallbacks(firstMessageTask);
				}
				if (secondMessageTask != null) {
					handler.removeCallbacks(secondMessageTask);
				}
				if (thirdMessageTask != null) {
					handler.removeCallbacks(thirdMessageTask);
				}
			}
			if (loadingListener!=null) {
				loadingListener.onDismissed();
			}
			startLoading();
			break;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach restarts the loading state and the message schedule. The delayed show was
		// already posted in initViews.
		startLoading();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A null token removes every pending task and message, including the delayed show, so
		// nothing touches the views after detaching.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Inflates the layout, looks up the views and creates the delayed tasks
	 * that show the loading page and its random messages.
	 */
	private void initViews() {
		loadingLayout = LayoutInflater.from(getContext()).inflate(R.layout.loading_page_layout, this);
		// The whole page stays hidden until the show task runs 100 ms later. A dismiss before then
		// means it never appears.
		loadingLayout.setVisibility(GONE);
		loadingView = findViewById(R.id.loading_view);
		titleView = (TextView) findViewById(R.id.msg_title);
		titleView.setVisibility(View.INVISIBLE);
		reportButton = (TextView) findViewById(R.id.report_action);
		messageView = (TextView) findViewById(R.id.msg_description);
		networkErrorView = findViewById(R.id.network_error_view);
		otherErrorView = findViewById(R.id.other_error_view);
		networkErrorView.setOnClickListener(this);

		reportButton.setOnClickListener(this);

		showRunnable = new Runnable() {
			@Override
			public void run() {
				// Removes any other queued copy of this task, so the show cannot run twice.
				handler.removeCallbacks(showRunnable);
				if (!dismissed) {
					loadingLayout.setVisibility(View.VISIBLE);
				}
			}
		};

		handler.postDelayed(showRunnable, 100);

		firstMessageTask = new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(firstMessageTask);
				try {
					// nextInt gives 0 to size - 1, so every message above can appear.
					messageIndex = random.nextInt(messages.size());
					messageView.setText("\"" + messages.get(messageIndex) + "\"");
					// The first task fades the text in from the alpha of 0 set by startLoading.
					// The later tasks only swap the text, because alpha is already 1 by then.
					messageView.animate().setInterpolator(new LinearInterpolator()).alpha(1);
					if (showMessage) {
						messageView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}}
		};

		secondMessageTask = new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(secondMessageTask);
				try {
					// Each pick is independent, so the same message can show twice in a row.
					messageIndex = random.nextInt(messages.size());
					messageView.setText("\"" + messages.get(messageIndex) + "\"");
					if (showMessage) {
						messageView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}
		};

		thirdMessageTask = new Runnable() {
			@Override
			public void run() {
				handler.removeCallbacks(thirdMessageTask);
				try {
					messageIndex = random.nextInt(messages.size());
					messageView.setText("\"" + messages.get(messageIndex) + "\"");
					if (showMessage) {
						messageView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}
		};

	}

	private void startLoading() {

		// Every call resets to the spinner, with both error views and the title and message
		// hidden.
		loadingView.setVisibility(View.VISIBLE);
		networkErrorView.setVisibility(View.INVISIBLE);
		otherErrorView.setVisibility(View.INVISIBLE);
		titleView.setVisibility(View.INVISIBLE);
		messageView.setVisibility(View.INVISIBLE);
		// Starting at alpha 0 lets the first message task fade the text in.
		messageView.setAlpha(0);

		// Each delay counts from this call, so messages change at 3, 7 and 11 seconds.
		handler.postDelayed(firstMessageTask, 3000);
		handler.postDelayed(secondMessageTask, 7000);
		handler.postDelayed(thirdMessageTask, 11000);
	}


	public final void showError(String screenName, RetrofitError error) {
		String errorBody = "";
		if(error.getResponse()!=null && error.getResponse().getBody() !=null) {
			try {
				// The body bytes are decoded with the charset from the body's MIME type, falling
				// back to UTF-8.
				errorBody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes(), MimeUtil.parseCharset(error.getResponse().getBody().mimeType(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Crashlytics.logException(e);
			}
		}
		this.screenName = screenName;
		// Error text and cause are joined with a space for the report.
		errorMessage = error.toString() + " " + error.getCause();
		apiName = error.getUrl();
		this.errorBody = errorBody;
		// Clears pending messages and the delayed show so they cannot overwrite the error state.
		handler.removeCallbacksAndMessages(null);
		// The details above are stored even when no error view is shown, so a later report still
		// has them. The error listener runs only when a view is actually shown.
		if(!dismissed) {
			if (showErrorView) {
				loadingLayout.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.INVISIBLE);
				// With no network, the network error view appears, and a click on it retries. Any
				// other failure shows the general error view.
				if(!ApiClient.isNetworkAvailable(getContext().getApplicationContext())) {
					otherErrorView.setVisibility(View.INVISIBLE);
					networkErrorView.setVisibility(View.VISIBLE);
				} else {
					networkErrorView.setVisibility(View.INVISIBLE);
					otherErrorView.setVisibility(View.VISIBLE);
				}
				if (errorListener !=null) {
					errorListener.onErrorShown();
				}
			}
		}
	}

	/**
	 * Permanent hide: later show tasks and showError calls check dismissed and do nothing.
	 */
	public final void dismiss() {
		dismissed = true;
		handler.removeCallbacksAndMessages(null);
		
		LoadingPage.this.setVisibility(View.GONE);
	}
	
	/**
	 * Unlike dismiss, leaves dismissed false. A later showError makes the page visible again.
	 */
	public final void hide() {
		handler.removeCallbacksAndMessages(null);
		LoadingPage.this.setVisibility(View.GONE);
	}

	public void setLoadingListener(LoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}

	public void setErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public void setTitle(int resourceId) {
		titleView.setText(resourceId);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setMessage(int resourceId) {
		messageView.setText(resourceId);
	}

	/**
	 * Text set here is replaced when the next message task runs.
	 */
	public void setMessage(String message) {
		messageView.setText(message);
	}

	/**
	 * When false, showError only records the details and cancels pending tasks.
	 */
	public void setShowErrorView(boolean showErrorView) {
		this.showErrorView = showErrorView;
	}

	/**
	 * When false, message tasks still change the text but leave it invisible.
	 */
	public void setShowMessageFlag(boolean showMessageFlag) {
		this.showMessage = showMessageFlag;
	}

}
