/*
 * Runs the form that either creates a session right away or schedules one for later, and then
 * takes the server replies that lead into joining it. Create requests go from startSession,
 * sometimes via a verification check whose reply getUserInfoCheck reads, to continueCreateSession
 * and startSessionAsync; handleStartSessionResults then picks a session id for joinSessionWithID,
 * and handleJoinSessionResults builds the Session and opens the server connection. Scheduling
 * shows date and time rows whose picker dialogs write the labels and the shared startHour,
 * startMinute, endHour, endMinute, startMonth, startDay, endMonth, endDay and amPm fields, which
 * scheduleSession then reads back. setDateTimeOnFragmentChange fills the current-time fields and
 * resets those choices, so it must run before the pickers or scheduleSession fall back to "now".
 * createdSessionPassword is set only in continueCreateSession, and the join paths read it
 * afterwards.
 */
package com.solrito.slingshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solrito.slingshot.models.session.Session;
import com.solrito.slingshot.network.SSSessionController;
import com.solrito.slingshot.network.SlingShotController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateSessionFragment extends NPKNBaseFragment {
	/**
	 * Cast in onAttach, so every later use can reach MainActivity members such as prefs,
	 * loadingModal and the controller.
	 */
	MainActivity mActivity;
	NPKNFragmentManager npknfm;
	RelativeLayout createSessionButton;
	RelativeLayout scheduleSessionButton;
	RelativeLayout scheduleSessionSwitch;
	EditText sessionPasswordEditText;

	/**
	 * Assigned only in onHiddenChanged from the activity's modal; shown while a create request is
	 * prepared and hidden again on failures.
	 */
	RelativeLayout loadingModal;
	private static final int STATUS_CONNECTING = 0;
	private static final int STATUS_CONNECTED = 1;
	private static final int STATUS_NOT_CONNECTED = 2;
	/**
	 * One builder slot shared by the verification prompt and the update prompts; each build
	 * overwrites it, and getUserInfoCheck shows whatever was assigned last.
	 */
	AlertDialog.Builder userNotVerifiedDialog;
	EditText displayNameEditText;
	EditText emailEditText;
	/**
	 * True while the schedule layout is showing; flipped by the switch and reset to false whenever
	 * the fragment is shown again.
	 */
	boolean scheduleSessionClicked = false;
	ImageView ivToggleOn, ivToggleOff;
	LinearLayout startDatetimePicker;
	View divider;
	LinearLayout endDatetimePicker;
	RelativeLayout okayDateTimePicker;
	/**
	 * Set only by the "Remind Me" button; once true, successful replies skip the optional update
	 * prompt and go straight on to joining.
	 */
	boolean dismissedNewVersionNotification = false;
	/**
	 * An empty string means not yet looked up; startSession fills it once from the app user and
	 * reuses it afterwards.
	 */
	String userId = "";
	TextView tvStartDate, tvStartTime, tvEndDate, tvEndTime;
	/**
	 * year, month (0-based from Calendar), day, hour (0–23) and minute hold the snapshot taken by
	 * setDateTimeOnFragmentChange; startMonth, startDay, endMonth and endDay come from the date
	 * dialogs, and a value of 0 is read as "not picked".
	 */
	private int year, month, day, hour, minute, startMonth, startDay, endDay,
			endMonth, startMinute, endMinute;
	/**
	 * 24-hour values chosen in the time dialogs; 0 means no choice and makes readers fall back to
	 * hour and minute. setTime can set endHour to 24 for a 23:xx start.
	 */
	private int startHour = 0, endHour = 0;
	/**
	 * Either " AM" or " PM", leading space included, so it can be appended straight to a label;
	 * written by setDateTimeOnFragmentChange and setTime.
	 */
	String amPm;
	/**
	 * The text box of whichever time dialog was opened last; each dialog reassigns it, and
	 * setEditTextTime writes into it.
	 */
	EditText editTextTime;
	EditText sessionUserPickedName;
	String lengthOfMeeting;
	/**
	 * Loaded in onAttach and replayed each time the fragment is shown and by animateBack.
	 */
	Animation inAnimation;
	/**
	 * Copy of the password field taken when a create request is built; the join paths add it as
	 * "pw" when it is not empty.
	 */
	String createdSessionPassword;

	@Override
	public void onHiddenChanged(boolean isHidden) {
		// Each time the fragment becomes visible the form is reset: name and email from the app
		// user, switch off, session name and password cleared, times taken from the current clock.
		if (!isHidden) {
			getView().startAnimation(inAnimation);
			// loadingModal is only assigned here, so the methods that hide it rely on the fragment
			// having been shown at least once.
			loadingModal = mActivity.loadingModal;
			displayNameEditText.setText(SlingShotController.getInstance(
					mActivity).getAppUser().fullName);
			emailEditText.setText(mActivity.getSlingshotControllerInstance()
					.getAppUser().email);
			displayNameEditText.requestFocus();
			// Focus is requested first so the implicit keyboard request targets the display name
			// field.
			focusDisplayNameAndDisplayKeyboard();
			scheduleSessionClicked = false;
			// false selects the immediate-create layout, hiding both date and time rows.
			toggleScheduleSessionSwitch(false);
			sessionUserPickedName.setText("");
			sessionPasswordEditText.setText("");
			// Also resets startHour, endHour, startMinute and endMinute to 0, discarding any
			// earlier picker choices.
			setDateTimeOnFragmentChange();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// onAttach runs before onCreateView, so the dialog built at the end of onCreateView
		// already has an activity to use.
		mActivity = (MainActivity) activity;
		inAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.incoming_with_fade);
		super.onAttach(activity);
	}

	public void animateBack() {
		getView().startAnimation(inAnimation);
	}

	/**
	 * false shows ivToggleOn and the create button and hides the schedule button, pickers and
	 * divider; true shows the reverse set.
	 */
	public void toggleScheduleSessionSwitch(boolean offToOn) {
		if (offToOn == false) {
			ivToggleOn.setVisibility(ImageView.VISIBLE);
			ivToggleOff.setVisibility(ImageView.GONE);
			scheduleSessionButton.setVisibility(RelativeLayout.GONE);
			createSessionButton.setVisibility(RelativeLayout.VISIBLE);
			startDatetimePicker.setVisibility(LinearLayout.GONE);
			divider.setVisibility(View.GONE);
			endDatetimePicker.setVisibility(LinearLayout.GONE);
		} else {
			ivToggleOn.setVisibility(ImageView.GONE);
			ivToggleOff.setVisibility(ImageView.VISIBLE);
			scheduleSessionButton.setVisibility(RelativeLayout.VISIBLE);
			createSessionButton.setVisibility(RelativeLayout.GONE);
			startDatetimePicker.setVisibility(LinearLayout.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			endDatetimePicker.setVisibility(LinearLayout.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedStateInstance) {

		// Inflates the form, binds every view field, sets the date and time labels from the
		// current clock, and wires the picker dialogs, the switch and both action buttons.
		View ret = inflater.inflate(R.layout.session_create_fragment, container,
				false);

		createSessionButton = (RelativeLayout) ret
				.findViewById(R.id.create_session_btn);
		sessionPasswordEditText = (EditText) ret
				.findViewById(R.id.CreateSessionPassword);
		sessionPasswordEditText.setTypeface(Typeface.DEFAULT);
		displayNameEditText = (EditText) ret
				.findViewById(R.id.SessionDisplayName);
		emailEditText = (EditText) ret.findViewById(R.id.SessionEmailAddress);
		scheduleSessionButton = (RelativeLayout) ret
				.findViewById(R.id.schedule_session_btn);
		scheduleSessionSwitch = (RelativeLayout) ret
				.findViewById(R.id.ScheduleToggleSwitch);
		ivToggleOn = (ImageView) ret.findViewById(R.id.ToggleScheduleOn);
		ivToggleOff = (ImageView) ret.findViewById(R.id.ToggleScheduleOff);
		startDatetimePicker = (LinearLayout) ret
				.findViewById(R.id.StartDateTimePicker);
		divider = ret.findViewById(R.id.TimePickerDivider);
		endDatetimePicker = (LinearLayout) ret
				.findViewById(R.id.EndDateTimePicker);
		tvStartDate = (TextView) ret.findViewById(R.id.StartDate);
		tvStartTime = (TextView) ret.findViewById(R.id.StartTime);
		tvEndDate = (TextView) ret.findViewById(R.id.EndDate);
		tvEndTime = (TextView) ret.findViewById(R.id.EndTime);
		sessionUserPickedName = (EditText) ret.findViewById(R.id.SessionName);

		// Labels are filled before any listener is attached, so the date and time rows already
		// show the current time when first drawn.
		setDateTimeOnFragmentChange();
		/* Start date picker */
		tvStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Start date dialog: a title-less dialog holding only a DatePicker; the choice is
				// read back when the dialog closes.
				final Dialog dialog = new Dialog(mActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_datetime_picker);
				final DatePicker datePicker = (DatePicker) dialog
						.findViewById(R.id.datePicker);

				// startMonth of 0 means no start date was picked yet, so the picker opens on
				// today; the year always comes from the snapshot, not from the label.
				if (startMonth != 0) {
					datePicker.init(year, startMonth, startDay, null);
				} else {
					datePicker.init(year, month, day, null);
				}

				// No OK button is wired for dates: closing the dialog by any route commits the
				// picker's current date.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						// true also copies the date to the end label and end fields.
						setDateTime(datePicker, true);
					}

				});
				dialog.show();
			}
		});
		/* End date picker */
		tvEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final Dialog dialog = new Dialog(mActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_datetime_picker);
				final DatePicker datePicker = (DatePicker) dialog
						.findViewById(R.id.datePicker);

				// Same fallback as the start dialog, keyed on endMonth.
				if (endMonth != 0) {
					datePicker.init(year, endMonth, endDay, null);
				} else {
					datePicker.init(year, month, day, null);
				}

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						// false changes only the end label and end fields.
						setDateTime(datePicker, false);
					}

				});
				dialog.show();
			}
		});
		/* Start time picker */
		tvStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Start time dialog: a TimePicker plus a text box showing the same time as "hh:mm
				// AM", kept in step in both directions by the two listeners below.
				final Dialog dialog = new Dialog(mActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog.setContentView(R.layout.custom_timepicker);
				final TimePicker timePicker = (TimePicker) dialog
						.findViewById(R.id.timePicker);
				editTextTime = (EditText) dialog.findViewById(R.id.editTextTime);
				okayDateTimePicker = (RelativeLayout) dialog
						.findViewById(R.id.okayButton);

				// Rounds the minutes up to the next quarter hour and keeps the hour: minute 7
				// gives 15, 31 gives 45, while anything above 45 gives minute 0 of the same hour,
				// so 10:50 opens as 10:00.
				if (startHour != 0) {
					if (startMinute <= 15) {
						timePicker.setCurrentHour(startHour);
						timePicker.setCurrentMinute(15);
					} else if (startMinute <= 30 && startMinute > 15) {
						timePicker.setCurrentHour(startHour);
						timePicker.setCurrentMinute(30);
					} else if (startMinute <= 45 && startMinute > 30) {
						timePicker.setCurrentHour(startHour);
						timePicker.setCurrentMinute(45);
					} else {
						timePicker.setCurrentHour(startHour);
						timePicker.setCurrentMinute(0);
					}
				} else {
					// No start time chosen yet, so the same rounding is applied to the snapshot's
					// hour and minute.
					if (minute <= 15) {
						timePicker.setCurrentHour(hour);
						timePicker.setCurrentMinute(15);
					} else if (minute <= 30 && minute > 15) {
						timePicker.setCurrentHour(hour);
						timePicker.setCurrentMinute(30);
					} else if (minute <= 45 && minute > 30) {
						timePicker.setCurrentHour(hour);
						timePicker.setCurrentMinute(45);
					} else {
						timePicker.setCurrentHour(hour);
						timePicker.setCurrentMinute(0);
					}
				}

				// Only the text is written here; the picker keeps the rounded value set above. The
				// AM/PM suffix comes from the amPm field, not from this hour.
				if (startHour != 0) {
					setEditTextTime(startHour, timePicker.getCurrentMinute(),
							timePicker, false);
				} else {
					setEditTextTime(hour, timePicker.getCurrentMinute(),
							timePicker, false);
				}

				// OK commits the time as the start time; dismiss() then fires the dismiss
				// listener, which commits the same values again.
				okayDateTimePicker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						setTime(timePicker, true);
						dialog.dismiss();
					}
				});
				editTextTime.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Only a complete eight-character entry such as "02:30 PM" typed while the
						// box has focus moves the picker; text written by the time-changed
						// listener arrives after clearFocus and is ignored.
						if (s.toString().length() == 8
								&& editTextTime.isFocused()) {

							// "02:30 PM" splits into ["02", "30 PM"], and the second part then
							// into ["30", "PM"].
							final String[] timeParts = s.toString().split(":");
							try {
							String[] minuteParts = timeParts[1].split(" ");

							// "12:xx AM" is just after midnight, so the hour becomes 0 before
							// conversion.
							if (minuteParts[1].equalsIgnoreCase("am")
									&& timeParts[0].equalsIgnoreCase("12")) {
								timeParts[0] = String.valueOf(0);
							}

							// For example, "07:45 pm" sets hour 19 and minute 45.
							timePicker
									.setCurrentHour(mapStandardToMilitary(
											Integer.parseInt(timeParts[0]),
											minuteParts[1]));
							timePicker
									.setCurrentMinute(Integer.parseInt(minuteParts[0]));
							} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
								// Not "hh:mm AM": the picker keeps its time.
							}
						}
					}
				});
				timePicker
						.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

							@Override
							public void onTimeChanged(TimePicker timePicker,
									int hourOfDay, int minuteOfHour) {

								// Focus is cleared before setText so the text watcher above does
								// not treat this written text as typing and push it back into the
								// picker.
								editTextTime.clearFocus();
								String suffix = " AM";
								int displayHour = hourOfDay;
								// Hour 12 stays 12 with " PM" and hour 0 becomes 12 with " AM";
								// for example 15:05 shows "03:05 PM".
								if (displayHour >= 12) {
									displayHour = mapMilitaryToStandardTime(displayHour);
									suffix = " PM";
								}
								if (displayHour == 0) {
									displayHour = 12;
								}
								// The hour and minute are each zero-padded to two digits so the
								// text is always eight characters long.
								if (String.valueOf(displayHour).length() == 1) {
									if (String.valueOf(minuteOfHour).length() == 1) {
										editTextTime.setText("0"
												+ String.valueOf(displayHour)
												+ ":0"
												+ String.valueOf(minuteOfHour)
												+ suffix);
									} else {
										editTextTime.setText("0"
												+ String.valueOf(displayHour)
												+ ":"
												+ String.valueOf(minuteOfHour)
												+ suffix);
									}
								} else {
									if (String.valueOf(minuteOfHour).length() == 1) {
										editTextTime.setText(String
												.valueOf(displayHour)
												+ ":0"
												+ String.valueOf(minuteOfHour)
												+ suffix);
									} else {
										editTextTime.setText(String
												.valueOf(displayHour)
												+ ":"
												+ String.valueOf(minuteOfHour)
												+ suffix);
									}
								}
							}
						});
				// Closing the dialog by any route, including back or an outside touch, commits the
				// picker's time as the start time.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						setTime(timePicker, true);
					}
				});
				dialog.show();
			}

		});
		/* End time picker */
		tvEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// End time dialog: the same picker and text box as the start dialog, but it opens
				// on the saved end time or one hour after the snapshot, and it commits only the
				// end time.
				final Dialog dialog = new Dialog(mActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog.setContentView(R.layout.custom_timepicker);
				final TimePicker timePicker = (TimePicker) dialog
						.findViewById(R.id.timePicker);
				editTextTime = (EditText) dialog.findViewById(R.id.editTextTime);
				okayDateTimePicker = (RelativeLayout) dialog
						.findViewById(R.id.okayButton);

				// endHour of 0 means no end time was chosen; the picker and text are set to the
				// snapshot's hour plus one, with unrounded minutes.
				if (endHour != 0) {
					setEditTextTime(endHour, endMinute, timePicker, true);
				} else {
					setEditTextTime(hour + 1, minute, timePicker, true);
				}
				// The text box is focused and the soft keyboard requested, so the end time can be
				// typed straight away.
				editTextTime.requestFocus();
				mActivity.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				editTextTime.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

						// Same parsing as the start dialog: only a full "hh:mm AM" entry typed
						// with focus moves the picker.
						if (s.toString().length() == 8
								&& editTextTime.isFocused()) {

							final String[] timeParts = s.toString().split(":");
							try {
							String[] minuteParts = timeParts[1].split(" ");

							// "12:xx AM" becomes hour 0 before conversion to 24-hour time.
							if (minuteParts[1].equalsIgnoreCase("am")
									&& timeParts[0].equalsIgnoreCase("12")) {
								timeParts[0] = String.valueOf(0);
							}

							timePicker
									.setCurrentHour(mapStandardToMilitary(
											Integer.parseInt(timeParts[0]),
											minuteParts[1]));
							timePicker
									.setCurrentMinute(Integer.parseInt(minuteParts[0]));
							} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
								// Not "hh:mm AM": the picker keeps its time.
							}
						}
					}
				});
				timePicker
						.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

							@Override
							public void onTimeChanged(TimePicker timePicker,
									int hourOfDay, int minuteOfHour) {
								// Clearing focus first stops the written text from feeding back
								// through the text watcher.
								editTextTime.clearFocus();
								String suffix = " AM";
								int displayHour = hourOfDay;
								// Same 24-hour to "hh:mm AM" formatting as the start dialog.
								if (displayHour >= 12) {
									displayHour = mapMilitaryToStandardTime(displayHour);
									suffix = " PM";
								}
								if (displayHour == 0) {
									displayHour = 12;
								}
								if (String.valueOf(displayHour).length() == 1) {
									if (String.valueOf(minuteOfHour).length() == 1) {
										editTextTime.setText("0"
												+ String.valueOf(displayHour)
												+ ":0"
												+ String.valueOf(minuteOfHour)
												+ suffix);
									} else {
										editTextTime.setText("0"
												+ String.valueOf(displayHour)
												+ ":"
												+ String.valueOf(minuteOfHour)
												+ suffix);
									}
								} else {
									if (String.valueOf(minuteOfHour).length() == 1) {
										editTextTime.setText(String
												.valueOf(displayHour)
												+ ":0"
												+ String.valueOf(minuteOfHour)
												+ suffix);
									} else {
										editTextTime.setText(String
												.valueOf(displayHour)
												+ ":"
												+ String.valueOf(minuteOfHour)
												+ suffix);
									}
								}
							}
						});
				// OK commits as the end time, and the dismiss listener then commits it once more.
				okayDateTimePicker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						setTime(timePicker, false);
						dialog.dismiss();
					}
				});
				// Any close of the dialog commits the picker's time as the end time.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						setTime(timePicker, false);
					}
				});
				dialog.show();
			}

		});
		createSessionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Creates a session immediately, starting with the verification check.
				startSession();
			}
		});
		// Flips the flag and applies the matching layout.
		scheduleSessionSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (scheduleSessionClicked) {
					scheduleSessionClicked = false;
					toggleScheduleSessionSwitch(scheduleSessionClicked);
				} else {
					scheduleSessionClicked = true;
					toggleScheduleSessionSwitch(scheduleSessionClicked);
				}
			}
		});
		scheduleSessionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// false leaves out "ignore_conflict" from the schedule request.
				scheduleSession(false);
			}
		});
		// Pre-builds the verification prompt so getUserInfoCheck has a dialog to show even before
		// any schedule attempt.
		buildAlertDialogWithOptions(null, false);

		return ret;
	}

	/**
	 * Writes a 24-hour time into editTextTime as 12-hour text with a two-digit hour and minute.
	 * When movePicker is true the picker is moved as well. The suffix comes from the amPm
	 * field.
	 */
	public void setEditTextTime(int hourOfDay, int minuteOfHour,
			TimePicker timePicker, boolean movePicker) {
		// Moving the picker first fires its time-changed listener, which writes its own text; the
		// setText calls below then overwrite it using the amPm suffix.
		if (movePicker) {
			timePicker.setCurrentHour(hourOfDay);
			timePicker.setCurrentMinute(minuteOfHour);
		}
		// Hours 0 to 12 pass through mapMilitaryToStandardTime unchanged; hour 14 with minute 5
		// and amPm " PM" gives "02:05 PM", and hour 0 is written as "00".
		if (String.valueOf(mapMilitaryToStandardTime(hourOfDay)).length() == 1) {
			if (String.valueOf(minuteOfHour).length() == 1) {
				editTextTime.setText("0" + mapMilitaryToStandardTime(hourOfDay)
						+ ":0" + minuteOfHour + amPm);
			} else {
				editTextTime.setText("0" + mapMilitaryToStandardTime(hourOfDay)
						+ ":" + minuteOfHour + amPm);

			}
		} else {
			if (String.valueOf(minuteOfHour).length() == 1) {
				editTextTime.setText(String.valueOf(mapMilitaryToStandardTime(hourOfDay))
						+ ":0" + minuteOfHour + amPm);
			} else {
				editTextTime.setText(String.valueOf(mapMilitaryToStandardTime(hourOfDay))
						+ ":" + minuteOfHour + amPm);
			}
		}
	}

	/**
	 * Takes a fresh snapshot of the current date and time, writes start labels for now and end
	 * labels one hour later on the same date, and clears every earlier time choice.
	 */
	public void setDateTimeOnFragmentChange() {

		Calendar c = Calendar.getInstance();
		day = c.get(Calendar.DAY_OF_MONTH);
		month = c.get(Calendar.MONTH);
		year = c.get(Calendar.YEAR);
		// Formatting with "HH:mm:ss" and splitting on ':' yields 24-hour parts, so "17:08:42"
		// gives hour 17 and minute 8.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String[] time = sdf.format(c.getTime()).split(":");
		hour = Integer.parseInt(time[0]);
		minute = Integer.parseInt(time[1]);
		if (hour < 12) {
			amPm = " AM";
		} else {
			amPm = " PM";
		}
		int hours = hour;
		// Hour 17 becomes 5; 12 stays 12 with " PM", and hour 0 is turned into 12 with " AM" just
		// below.
		if (amPm.equalsIgnoreCase(" PM")) {
			hours = mapMilitaryToStandardTime(hour);
		}
		if (hours == 0) {
			hours = 12;
		}
		String formatedMinutes;
		if (String.valueOf(minute).length() == 1) {
			formatedMinutes = "0" + minute;
		} else {
			formatedMinutes = String.valueOf(minute);
		}
		// The end label is the 12-hour start plus one with the same minutes and suffix; a 12-hour
		// value of 12 becomes 13 and wraps to 1.
		int endHours = hours;
		if (endHours > 12) {
			endHours = mapMilitaryToStandardTime(endHours) + 1;
		} else {
			endHours = endHours + 1;
		}
		if (endHours == 13) {
			endHours = 1;
		}

		String formatedHours = null, formatedEndHours = null;
		if (String.valueOf(hours).length() == 1) {
			formatedHours = "0" + hours;
		} else {
			formatedHours = String.valueOf(hours);
		}
		if (String.valueOf(endHours).length() == 1) {
			formatedEndHours = "0" + endHours;
		} else {
			formatedEndHours = String.valueOf(endHours);
		}
		tvStartTime.setText(formatedHours + ":" + formatedMinutes + amPm);
		tvEndTime.setText(formatedEndHours + ":" + formatedMinutes + amPm);
		// Calendar months are 0-based, hence the +1; labels are month/day/year without padding,
		// the shape scheduleSession later splits on '/'.
		tvStartDate
				.setText((month + 1) + "/" + day + "/" + year);
		tvEndDate.setText((month + 1) + "/" + day + "/" + year);
		// Zero marks every time as unchosen, so the time dialogs and scheduleSession fall back to
		// hour and minute.
		startHour = 0;
		endHour = 0;
		startMinute = 0;
		endMinute = 0;
	}

	private void setDateTime(DatePicker datePicker, boolean isStartDate) {
		// Picking a start date also moves the end date to the same day; picking an end date leaves
		// the start alone. Only month and day are stored, and the year lives in the label text.
		if (isStartDate) {
			tvStartDate.setText((datePicker.getMonth() + 1) + "/"
					+ datePicker.getDayOfMonth() + "/"
					+ datePicker.getYear());
			startMonth = datePicker.getMonth();
			startDay = datePicker.getDayOfMonth();
			tvEndDate.setText((datePicker.getMonth() + 1) + "/"
					+ datePicker.getDayOfMonth() + "/"
					+ datePicker.getYear());
			endMonth = datePicker.getMonth();
			endDay = datePicker.getDayOfMonth();
		} else {
			tvEndDate.setText((datePicker.getMonth() + 1) + "/"
					+ datePicker.getDayOfMonth() + "/"
					+ datePicker.getYear());
			endMonth = datePicker.getMonth();
			endDay = datePicker.getDayOfMonth();
		}
	}

	/**
	 * Formats the picker's 24-hour time as 12-hour text. Choosing a start time also sets the end
	 * to one hour later with the same minutes; choosing an end time changes only the end. It
	 * overwrites the shared amPm field that setEditTextTime reads.
	 */
	private void setTime(TimePicker timePicker, boolean isStartTime) {
		if (timePicker.getCurrentHour() < 12) {
			amPm = " AM";
		} else {
			amPm = " PM";
		}
		// Hour 18 becomes 6, hour 12 stays 12 with " PM", and hour 0 becomes 12 with " AM".
		int hours = timePicker.getCurrentHour();
		if (amPm.equalsIgnoreCase(" PM")) {
			hours = mapMilitaryToStandardTime(timePicker.getCurrentHour());
		}
		if (hours == 0) {
			hours = 12;
		}
		String formatedMinutes;
		// A one-digit minute is padded, so 5 becomes "05".
		if (timePicker.getCurrentMinute() != null
				&& timePicker.getCurrentMinute().toString().length() == 1) {
			formatedMinutes = "0" + timePicker.getCurrentMinute();
		} else {
			formatedMinutes = String.valueOf(timePicker.getCurrentMinute());
		}
		// The end label is one hour later on the 12-hour clock, so 12 wraps to 1 and the suffix
		// stays the start's.
		int endHours = hours;
		if (endHours > 12) {
			endHours = mapMilitaryToStandardTime(endHours) + 1;
		} else {
			endHours = endHours + 1;
		}
		if (endHours == 13) {
			endHours = 1;
		}

		String formatedHours = null, formatedEndHours = null;
		if (String.valueOf(hours).length() == 1) {
			formatedHours = "0" + hours;
		} else {
			formatedHours = String.valueOf(hours);
		}
		if (String.valueOf(endHours).length() == 1) {
			formatedEndHours = "0" + endHours;
		} else {
			formatedEndHours = String.valueOf(endHours);
		}
		if (isStartTime) {
			tvStartTime.setText(formatedHours + ":" + formatedMinutes + amPm);
			// Stored values stay in 24-hour form; a start at 23:xx gives an endHour of 24.
			startHour = timePicker.getCurrentHour();
			startMinute = timePicker.getCurrentMinute();
			tvEndTime.setText(formatedEndHours + ":" + formatedMinutes + amPm);
			endHour = timePicker.getCurrentHour() +1;
			endMinute = timePicker.getCurrentMinute();
		} else {
			tvEndTime.setText(formatedHours + ":" + formatedMinutes + amPm);
			endHour = timePicker.getCurrentHour();
			endMinute = timePicker.getCurrentMinute();
		}
	}

	/**
	 * Maps hours 13–24 to 1–12; any other value, including 0 and 12, comes back unchanged, so
	 * callers turn 0 into 12 themselves.
	 */
	private int mapMilitaryToStandardTime(int hourOfDay) {
		switch (hourOfDay) {
		case 13:
			hourOfDay = 1;
			break;
		case 14:
			hourOfDay = 2;
			break;
		case 15:
			hourOfDay = 3;
			break;
		case 16:
			hourOfDay = 4;
			break;
		case 17:
			hourOfDay = 5;
			break;
		case 18:
			hourOfDay = 6;
			break;
		case 19:
			hourOfDay = 7;
			break;
		case 20:
			hourOfDay = 8;
			break;
		case 21:
			hourOfDay = 9;
			break;
		case 22:
			hourOfDay = 10;
			break;
		case 23:
			hourOfDay = 11;
			break;
		case 24:
			hourOfDay = 12;
			break;
		}
		return hourOfDay;
	}

	/**
	 * Only a "pm" suffix, in any letter case, changes the hour: 1–11 become 13–23 and 12 (noon)
	 * stays 12. AM hours come back unchanged.
	 */
	private int mapStandardToMilitary(int hourOfDay, String suffix) {
		if (suffix.equalsIgnoreCase("pm")) {

			// Hours outside 1–12 fall through the switch and come back unchanged.
			switch (hourOfDay) {
			case 1:
				hourOfDay = 13;
				break;
			case 2:
				hourOfDay = 14;
				break;
			case 3:
				hourOfDay = 15;
				break;
			case 4:
				hourOfDay = 16;
				break;
			case 5:
				hourOfDay = 17;
				break;
			case 6:
				hourOfDay = 18;
				break;
			case 7:
				hourOfDay = 19;
				break;
			case 8:
				hourOfDay = 20;
				break;
			case 9:
				hourOfDay = 21;
				break;
			case 10:
				hourOfDay = 22;
				break;
			case 11:
				hourOfDay = 23;
				break;
			case 12:
				hourOfDay = 12;
				break;
			}
		}
		return hourOfDay;
	}

	private void dismissKeyboardIfOpen() {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only when the input method reports an active text target, using the
		// window token of the view that currently has focus.
		boolean isActive = imm.isAcceptingText();
		if (isActive == true) {
			imm.hideSoftInputFromWindow(mActivity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void focusDisplayNameAndDisplayKeyboard() {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard without forcing it; the field must already have
		// focus, which onHiddenChanged arranges first.
		imm.showSoftInput(displayNameEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void startSession() {
		// The cached verified flag decides the path: unverified users get a fresh account lookup
		// first, while verified users go straight on to the billing check and the create request.
		if (!mActivity.getSlingshotControllerInstance().getAppUser().isVerified) {

			HashMap<String, String> params = new HashMap<String, String>();
			// The user id is copied once and reused on later attempts.
			if (userId.equalsIgnoreCase("")) {
				userId = Integer.toString(mActivity.getSlingshotControllerInstance()
						.getAppUser().userId);
			}
			params.put("id", userId);
			params.put("session_name", sessionUserPickedName.getText()
					.toString());
			// Offline: show the network error and hide the loading modal instead of sending.
			if (!SlingShotController.getInstance(mActivity).isNetworkOnline()) {
				mActivity
						.buildAndDisplaySimpleNotificationDialog(getResources()
								.getString(R.string.error_no_network_connection));
				loadingModal.setVisibility(RelativeLayout.GONE);
			} else {
				// Only sends the lookup; getUserInfoCheck reads a reply carrying a "user" object
				// with a "verified" flag.
				mActivity.getSlingshotControllerInstance().getUserAccountAsync(
						params);
			}

		} else {

			// Allows sensor rotation before creating the session.
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			continueCreateSession();
		}
	}

	/**
	 * Checks the chosen start and end times and sends a schedule request; ignoreFlags true adds
	 * "ignore_conflict" to it.
	 */
	public void scheduleSession(boolean ignoreFlags) {
		// Rebuilds the verification prompt, replacing any update dialog held in the shared
		// builder.
		buildAlertDialogWithOptions(null, false);
		HashMap<String, String> params = new HashMap<String, String>();
		int scheduledStartHour = 0;
		int scheduledStartMinute = 0;
		String formattedStartMinute;
		String formattedStartHour;
		// A startHour of 0 means no start time was chosen, so the snapshot's hour and minute are
		// used.
		if (startHour != 0) {
			scheduledStartHour = startHour;
			scheduledStartMinute = startMinute;
		} else {
			scheduledStartHour = hour;
			scheduledStartMinute = minute;
		}
		// Hour and minute are zero-padded to two digits, so 9 and 5 become "09" and "05".
		if (String.valueOf(scheduledStartHour).length() == 1) {
			formattedStartHour = "0" + scheduledStartHour;
		} else {
			formattedStartHour = String.valueOf(scheduledStartHour);
		}
		if (String.valueOf(scheduledStartMinute).length() == 1) {
			formattedStartMinute = "0" + scheduledStartMinute;
		} else {
			formattedStartMinute = String.valueOf(scheduledStartMinute);
		}
		// Labels such as the ones written by setDateTime split into [month, day, year] with a
		// 1-based month.
		String[] dateArray = tvStartDate.getText().toString().split("/");
		String[] endDateArray = tvEndDate.getText().toString().split("/");
		Date startTime = createDateFromValues(dateArray, scheduledStartMinute, scheduledStartHour);
		// An end hour of 0 means no end time was picked: the label's one hour after the current
		// time.
		Date endTime = endHour != 0 ? createDateFromValues(endDateArray, endMinute, endHour)
				: createDateFromValues(endDateArray, minute, hour + 1);
		// Checks run in order (end before start, start in the past, longer than 12 hours), and
		// only the first failing one shows its alert.
		if (endTime.before(startTime)) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
			alertDialog
					.setMessage("The session end time must be later than the start.");
			alertDialog.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			alertDialog.show();
		} else {
			// Rebuilds the current time to the minute from a Calendar; seconds are those of the
			// moment the Date was created.
			Date today = new Date();
			Calendar c = Calendar.getInstance();
			today.setHours(c.getTime().getHours());
			today.setMinutes(c.getTime().getMinutes());
			today.setDate(c.getTime().getDate());
			today.setMonth(c.getTime().getMonth());
			today.setYear(c.getTime().getYear());
			// before() is strict, so a start equal to the current time passes.
			if (startTime.before(today)) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						mActivity);
				alertDialog.setMessage("Sessions cannot be scheduled in the past.");
				alertDialog.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				alertDialog.show();
			} else {
				// timeDifference truncates to whole hours, so 12 h 59 min gives 12 and is allowed,
				// while 13 h gives 13 and is refused.
				if (timeDifference(startTime, endTime) > 12) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							mActivity);
					alertDialog
							.setMessage("Session length cannot exceed 12 hours.");
					alertDialog.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
					alertDialog.show();
				} else {

					// Milliseconds to whole minutes; a 90-minute gap is sent as "90".
					long differenceInMinutes = ((endTime.getTime() - startTime.getTime())/1000)/60;
					// Builds "year-month-day HH:mm:00", adding a leading 0 to a one-digit month or
					// day from the label.
					if (dateArray[0].length() > 1) {
						if (dateArray[1].length() == 1) {
							params.put("scheduled_start",
									dateArray[2] + "-" + dateArray[0] + "-"
											+ "0" + dateArray[1] + " "
											+ formattedStartHour + ":" + formattedStartMinute
											+ ":00");
						} else {
							params.put("scheduled_start",
									dateArray[2] + "-" + dateArray[0] + "-"
											+ dateArray[1] + " " + formattedStartHour
											+ ":" + formattedStartMinute + ":00");
						}
					} else {
						if (dateArray[1].length() == 1) {
							params.put("scheduled_start",
									dateArray[2] + "-0" + dateArray[0] + "-"
											+ "0" + dateArray[1] + " "
											+ formattedStartHour + ":" + formattedStartMinute
											+ ":00");
						} else {
							params.put("scheduled_start",
									dateArray[2] + "-0" + dateArray[0] + "-"
											+ dateArray[1] + " " + formattedStartHour
											+ ":" + formattedStartMinute + ":00");
						}
					}
					if (ignoreFlags) {
						params.put("ignore_conflict", "true");
					}
					// The password is sent only when the field is not empty.
					if (!sessionPasswordEditText.getText().toString()
							.equalsIgnoreCase("")) {
						params.put("pw", sessionPasswordEditText.getText()
								.toString());
					}
					params.put("scheduled_duration", String.valueOf(differenceInMinutes));
					// An empty name falls back to "Session".
					if (!sessionUserPickedName.getText().toString()
							.equalsIgnoreCase("")) {
						params.put("session_name", sessionUserPickedName
								.getText().toString());
					} else {
						params.put("session_name", "Session");
					}
					// The start is local wall-clock time, so the device's time zone id goes with
					// it.
					params.put("scheduled_start_timezone", TimeZone.getDefault().getID());
					// Only sends the request; this method reads no reply.
					mActivity.getSlingshotControllerInstance()
							.scheduleSession(params);
				}
			}
		}
	}

	/**
	 * dateArray is [month, day, year] with a 1-based month. Hours are 24-hour. Seconds and
	 * milliseconds stay those of the moment the Date was created. The day goes to 1 first so
	 * that no step rolls into another month; an hour of 24 is midnight at the end of the day.
	 */
	public Date createDateFromValues(String[] dateArray, int minute, int hour) {
		Date dateObject = new Date();
		dateObject.setDate(1);
		dateObject.setYear(Integer.parseInt(dateArray[2].trim()) - 1900);
		dateObject.setMonth(Integer.parseInt(dateArray[0].trim()) - 1);
		dateObject.setDate(Integer.parseInt(dateArray[1].trim()));
		dateObject.setHours(hour);
		dateObject.setMinutes(minute);
		return dateObject;
	}

	/**
	 * Whole hours from dt1 to dt2, truncated toward zero; 150 minutes gives 2, and a negative gap
	 * gives a negative count.
	 */
	public long timeDifference(Date dt1, Date dt2) {
		long diff = dt2.getTime() - dt1.getTime();
		return diff / (60 * 60 * 1000);
	}

	public void handleStartSessionResults(final JSONObject results) {
		// "results" false means the client is too old, which forces an update, or there is a
		// conflict, in which case the reply lists active sessions and the first one is offered for
		// joining; any other refusal (no active plan) shows the server's message.
		if (results.optBoolean("results") == false) {
			if (results.optString("error_type").equalsIgnoreCase(
					"deprecated.client")) {
				buildSoftwareUpdateAlertDialogWithOptions(results, true, true);
			} else if (results.optJSONArray("active_sessions") == null) {
				mActivity.buildAndDisplaySimpleNotificationDialog(results.optString("message"));
			} else {
				final JSONArray message = results.optJSONArray("active_sessions");
				// Only the first active session is offered; a JSON null name reads as the string
				// "null" and is shown as "Session".
				final JSONObject activeSession = message.optJSONObject(0);
				String sessionName;
				if (activeSession.optString("name").equalsIgnoreCase("null")) {
					sessionName = "Session";
				} else {
					sessionName = activeSession.optString("name");
				}
				AlertDialog.Builder joinDialog = new AlertDialog.Builder(mActivity);
				joinDialog.setMessage("Would you like to join the currently active session: "
						+ sessionName
						+ "-"
						+ activeSession.optString("session_id")
						+ ".");
				joinDialog.setPositiveButton("Join " + sessionName,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								// Joining the listed session uses its "session_id" and the
								// password typed for this create request.
								startSessionWithResults(activeSession);
							}
						});
				joinDialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
							}
						});
				joinDialog.create();
				joinDialog.show();
			}
			// Every failure branch ends with the loading modal hidden.
			loadingModal.setVisibility(RelativeLayout.GONE);
		} else {
			JSONObject message = results.optJSONObject("message");
			JSONObject clientSoftware = results
					.optJSONObject("client_software");

			// An "update" value other than "null", with no earlier "Remind Me", shows the optional
			// update prompt whose "Remind Me" button continues the join; otherwise the join starts
			// here.
			if (!clientSoftware.optString("update").equalsIgnoreCase("null")
					&& !dismissedNewVersionNotification) {
				buildSoftwareUpdateAlertDialogWithOptions(results, false, true);
			} else {
				// The device key comes from the activity's preferences, with an empty string when
				// none is stored.
				String device_pk = mActivity.prefs.getString("device_pk", "");
				HashMap<String, String> joinSessionParams = new HashMap<String, String>();
				joinSessionParams.put("name", mActivity
						.getSlingshotControllerInstance().user_name);
				joinSessionParams.put("user_id", String
						.valueOf(mActivity.getSlingshotControllerInstance().user_id));
				joinSessionParams.put("login_token", mActivity
						.getSlingshotControllerInstance().auth_token);
				joinSessionParams.put("device_pk", device_pk);
				// createdSessionPassword was copied from the password field when the create
				// request was built.
				if (createdSessionPassword.length() > 0) {
					joinSessionParams.put("pw", createdSessionPassword);
				}
				// A successful create reply carries the new id under "sessionID" inside "message".
				joinSessionWithID(message.optString("sessionID"),
						joinSessionParams);
			}
		}
	}

	/**
	 * Joins an existing active session with the same credentials as the success path, reading the
	 * id from the entry's "session_id" field.
	 */
	private void startSessionWithResults(final JSONObject message) {
		String device_pk = mActivity.prefs.getString("device_pk", "");
		HashMap<String, String> joinSessionParams = new HashMap<String, String>();
		joinSessionParams.put("name", mActivity
				.getSlingshotControllerInstance().user_name);
		joinSessionParams.put("user_id", String
				.valueOf(mActivity.getSlingshotControllerInstance().user_id));
		joinSessionParams.put("login_token", mActivity
				.getSlingshotControllerInstance().auth_token);
		joinSessionParams.put("device_pk", device_pk);
		if (createdSessionPassword.length() > 0) {
			joinSessionParams.put("pw", createdSessionPassword);
		}

		joinSessionWithID(message.optString("session_id"), joinSessionParams);
	}

	/**
	 * requireSoftwareUpdate true builds a blocking prompt whose second button leaves for the
	 * "session" fragment; false builds an optional prompt whose "Remind Me" button records the
	 * dismissal and joins the new session. The dialog is shown only when notifyUser is true.
	 */
	private void buildSoftwareUpdateAlertDialogWithOptions(
			final JSONObject responseObject, boolean requireSoftwareUpdate,
			boolean notifyUser) {

		final String clientSoftwareUrl;
		if (requireSoftwareUpdate) {

			JSONObject clientSoftware = responseObject
					.optJSONObject("client_software");
			String clientSoftwareNote = clientSoftware.optString("note");
			clientSoftwareUrl = clientSoftware.optString("url");

			if (responseObject == null || responseObject.length() == 0) {
				return;
			}
			DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the "url" given in client_software with ACTION_VIEW.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(clientSoftwareUrl));
					startActivity(i);
				}

			};
			DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Leaving without updating shows the fragment registered as "session".
					mActivity.npknfm.showFragmentHideOthers("session");
				}
			};
			userNotVerifiedDialog = new AlertDialog.Builder(mActivity);
			userNotVerifiedDialog.setMessage(clientSoftwareNote);
			// Not cancelable, so the user must pick one of the two buttons.
			userNotVerifiedDialog.setCancelable(false);
			userNotVerifiedDialog.setPositiveButton("Update in Google Play",
					positiveClickListener);
			userNotVerifiedDialog.setNegativeButton("Leave Session",
					negativeClickListener);
			userNotVerifiedDialog.create();
			if (notifyUser) {
				userNotVerifiedDialog.show();
			}
		} else {

			JSONObject clientSoftware = responseObject
					.optJSONObject("client_software");
			String clientSoftwareNote = clientSoftware.optString("note");
			clientSoftwareUrl = clientSoftware.optString("url");

			if (responseObject == null || responseObject.length() == 0) {
				return;
			}
			DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(clientSoftwareUrl));
					startActivity(i);
				}

			};
			DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Set before joining, so the join reply no longer stops at the update prompt.
					dismissedNewVersionNotification = true;
					String device_pk = mActivity.prefs.getString("device_pk", "");
					HashMap<String, String> joinSessionParams = new HashMap<String, String>();
					joinSessionParams.put("name", mActivity
							.getSlingshotControllerInstance().user_name);
					joinSessionParams.put("user_id",
							String.valueOf(mActivity
									.getSlingshotControllerInstance().user_id));
					joinSessionParams.put("login_token",
							mActivity.getSlingshotControllerInstance().auth_token);
					joinSessionParams.put("device_pk", device_pk);
					if (createdSessionPassword.length() > 0) {
						joinSessionParams.put("pw", createdSessionPassword);
					}
					// The session id comes from the create reply held by this listener, under
					// message.sessionID.
					joinSessionWithID(responseObject.optJSONObject("message").optString("sessionID"),
							joinSessionParams);
				}
			};
			userNotVerifiedDialog = new AlertDialog.Builder(mActivity);
			userNotVerifiedDialog.setMessage(clientSoftwareNote);
			userNotVerifiedDialog.setCancelable(false);
			userNotVerifiedDialog.setPositiveButton("Update in Google Play",
					positiveClickListener);
			userNotVerifiedDialog.setNegativeButton("Remind Me",
					negativeClickListener);
			userNotVerifiedDialog.create();
			if (notifyUser) {
				userNotVerifiedDialog.show();
			}
		}
	}

	private void buildAlertDialogWithOptions(
			final HashMap<String, Object> startSessionParams, boolean showNow) {
		// Builds, without showing, the prompt offered to unverified users: "Yes" asks the server
		// to resend the verification email and confirms it, and "No" closes the dialog.
		userNotVerifiedDialog = new AlertDialog.Builder(mActivity);
		userNotVerifiedDialog
				.setMessage(R.string.error_create_session_needs_verified_user);
		userNotVerifiedDialog.setCancelable(false);
		userNotVerifiedDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// The resend request is sent with an empty parameter map.
						HashMap<String, String> params = new HashMap<String, String>();
						mActivity.getSlingshotControllerInstance()
								.postResendVerificationEmail(params);
						dialog.cancel();
						AlertDialog.Builder resendDialog = new AlertDialog.Builder(
								mActivity);
						resendDialog
								.setMessage("A verification email will be sent momentarily");
						resendDialog.setCancelable(true);
						resendDialog.setPositiveButton("Okay",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

									}
								});
						resendDialog.create();
						resendDialog.show();
					}
				});
		userNotVerifiedDialog.setNegativeButton("No",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});
		userNotVerifiedDialog.create();
	}

	public void joinSessionWithID(String sessionID,
			HashMap<String, String> createdSessionCredentials) {
		// Returns without doing anything when the id or the credentials are missing.
		if (sessionID == null || createdSessionCredentials == null) {
			return;
		}
		String clientSoftwareIdentifier;
		String clientSoftwareVersion = "";
		HashMap<String, String> params = new HashMap<String, String>();

		clientSoftwareIdentifier = mActivity.getResources().getString(
				R.string.client_software_identifier);

		try {
			clientSoftwareVersion = mActivity.getPackageManager()
					.getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		params.put("sessionID", sessionID);
		params.put("name", createdSessionCredentials.get("name"));
		params.put("user_id", createdSessionCredentials.get("user_id"));
		params.put("device_pk", createdSessionCredentials.get("device_pk"));
		// "pw" is forwarded only when present and not empty.
		if (createdSessionCredentials.containsKey("pw")) {
			if (createdSessionCredentials.get("pw").length() > 0) {
				params.put("pw", createdSessionCredentials.get("pw"));
			}
		}

		// The login token is taken from the controller, not from the credentials map.
		params.put("login_token", mActivity
				.getSlingshotControllerInstance().auth_token);
		// The keyboard is closed before the request goes out.
		dismissKeyboardIfOpen();

		// Offline: shows the network error and sends nothing.
		if (!SlingShotController.getInstance(mActivity).isNetworkOnline()) {
			mActivity.buildAndDisplaySimpleNotificationDialog(getResources()
					.getString(R.string.error_no_network_connection));
		} else {
			mActivity.getSlingshotControllerInstance().joinSessionAsync(
					params);
		}
	}

	public void getUserInfoCheck(JSONObject response) {
		JSONObject userResponse = response.optJSONObject("user");
		boolean isVerified = userResponse.optBoolean("verified");
		// Stores the server's verified flag on the app user, so a later startSession skips the
		// lookup once the user is verified.
		mActivity.getSlingshotControllerInstance().getAppUser().isVerified = isVerified;
		if (!mActivity.getSlingshotControllerInstance().getAppUser().isVerified) {

			// Shows the builder currently held in userNotVerifiedDialog; onCreateView and
			// scheduleSession each set it to the verification prompt.
			userNotVerifiedDialog.show();
		} else {

			continueCreateSession();
		}

	}

	/**
	 * Checks the user's billing data, then builds and sends the create request from the form
	 * fields.
	 */
	public void continueCreateSession() {
		HashMap<String, String> params = new HashMap<String, String>();
		String clientSoftwareIdentifier;
		String clientSoftwareVersion = "";
		JSONObject fullBillingInfoJSOn = new JSONObject();
		JSONObject JSONPlan = new JSONObject();
		// Billing text that does not parse hides the modal and stops here.
		try {
			fullBillingInfoJSOn = new JSONObject(
					mActivity.getSlingshotControllerInstance().getAppUser().fullBillingInfo);
			JSONPlan = fullBillingInfoJSOn.optJSONObject("subscription_plan");
		} catch (JSONException e1) {
			loadingModal.setVisibility(RelativeLayout.GONE);
			e1.printStackTrace();
			return;
		}
		// An empty billing object opens the subscriptions fragment in mode 1 instead of creating a
		// session.
		if (fullBillingInfoJSOn.length() == 0) {

			((SSSubscriptionsFragment) mActivity.subscriptionsFragment)
					.setAccountFragmentMode(1);
			mActivity.npknfm.showFragmentHideOthers("subscriptions_fragment");
			return;
		}
		// Without a trial plan, an unpaid or missing plan sends the user to billing
		if (JSONPlan == null
				|| (!JSONPlan.optBoolean("trial") && fullBillingInfoJSOn
						.optString("status").equalsIgnoreCase("unpaid"))) {
			loadingModal.setVisibility(RelativeLayout.GONE);
			mActivity.toggleAccountModal(0);
			((SSSubscriptionsFragment) mActivity.subscriptionsFragment)
					.setAccountFragmentMode(2);
			mActivity.npknfm
					.showFragmentHideOthers("subscriptions_fragment");
			return;
		}
		// The modal stays visible while the request is out; only the offline branch below hides it
		// again.
		loadingModal.setVisibility(RelativeLayout.VISIBLE);
		String providedSessionPassword = sessionPasswordEditText.getText()
				.toString();
		String displayNameText = displayNameEditText.getText().toString();
		String emailText = emailEditText.getText().toString();
		String sessionName = sessionUserPickedName.getText().toString();
		boolean pwRequired = false;
		if (providedSessionPassword.length() > 0) {
			pwRequired = true;
		}
		// Kept so the join that follows a successful create can send the same password.
		createdSessionPassword = providedSessionPassword;

		// The session name wins over the display name; when both are empty, no "name" is sent.
		if (displayNameText.length() > 0 || sessionName.length() > 0) {
			if (sessionName.length() > 0) {
				params.put("name", sessionName);
			} else {
				params.put("name", displayNameText);
			}
		}
		if (emailText.length() > 0) {
			params.put("email", emailText);
		}

		params.put("user_id", String
				.valueOf(mActivity.getSlingshotControllerInstance().user_id));
		params.put("login_token", mActivity
				.getSlingshotControllerInstance().auth_token);

		// A non-empty password sends "pw_required" as "true" together with the password itself.
		if (pwRequired) {
			params.put("pw_required", Boolean.toString(pwRequired));
			params.put("pw", providedSessionPassword);
		}
		clientSoftwareIdentifier = mActivity.getResources().getString(
				R.string.client_software_identifier);

		// If the package version cannot be read, the request still goes out with an empty version
		// string.
		try {
			clientSoftwareVersion = mActivity.getPackageManager()
					.getPackageInfo(mActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			loadingModal.setVisibility(RelativeLayout.GONE);
			e.printStackTrace();
		}
		params.put("client_software_identifier", clientSoftwareIdentifier);
		params.put("client_software_version", clientSoftwareVersion);

		if (!SlingShotController.getInstance(mActivity).isNetworkOnline()) {
			mActivity.buildAndDisplaySimpleNotificationDialog(getResources()
					.getString(R.string.error_no_network_connection));
			loadingModal.setVisibility(RelativeLayout.GONE);
		} else {
			// The flag is raised before sending; handleJoinSessionResults lowers it once the
			// connection is prepared.
			SlingShotController.getInstance(mActivity).isCreatingSession = true;
			mActivity.getSlingshotControllerInstance()
					.startSessionAsync(params);
		}
	}

	/**
	 * Failure shows either the blocking update prompt or the server's message; success connects
	 * unless an optional update prompt still needs an answer.
	 */
	public void handleJoinSessionResults(JSONObject results) {
		dismissKeyboardIfOpen();

		if (results.optBoolean("results") == false) {

			if (results.optString("error_type").equalsIgnoreCase(
					"deprecated.client")) {
				buildSoftwareUpdateAlertDialogWithOptions(results, true, true);
			} else {

				AlertDialog.Builder newAlertDialog = new AlertDialog.Builder(
						mActivity);
				newAlertDialog.setMessage(results.optString("message"));
				newAlertDialog.setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				newAlertDialog.show();
			}
			loadingModal.setVisibility(RelativeLayout.GONE);
		} else {

			JSONObject message = results.optJSONObject("message");
			JSONObject clientSoftware = results
					.optJSONObject("client_software");
			// Connects when there is no client_software object, its "update" is "null", or the
			// user already chose "Remind Me".
			if (clientSoftware == null
					|| clientSoftware.optString("update").equalsIgnoreCase(
							"null")
					|| dismissedNewVersionNotification) {
				String host = message.optString("ssp_host");
				String port = message.optString("ssp_port");
				String session_id = message.optString("sessionID");
				String sessionPhone = message.optString("phone");
				String sessionIdPhone = message.optString("session_id_phone");
				String devicePK = message.optString("device_pk");

				// The device key from the reply is stored on the app user before that user is
				// handed to the session controller.
				SlingShotController.getInstance(mActivity).getAppUser().devicePK = devicePK;
				SSSessionController
						.getSessionControllerInstance(mActivity)
						.setAppUser(
								SlingShotController.getInstance(mActivity)
										.getAppUser());

				Session newSession = new Session();
				// A phone number is set only when the reply has a non-empty value other than
				// "null".
				if (!sessionPhone.equalsIgnoreCase("null") && sessionPhone != null && sessionPhone.length() > 0) {
					newSession.setSessionPhoneNumber(sessionPhone);
				}
				newSession.setSessionID(session_id);
				// parseInt throws on a missing or non-numeric port.
				newSession.setSsp_port(Integer.parseInt(port));
				newSession.setSsp_host(host);
				// The joining password is moved into the Session and then cleared on the
				// controller.
				newSession
						.setSessionPassword(mActivity.getSlingshotControllerInstance().joiningSessionPassword);
				newSession.setSessionIdPhone(sessionIdPhone);
				mActivity.getSlingshotControllerInstance().joiningSessionPassword = "";
				SSSessionController.getSessionControllerInstance(mActivity)
						.setCurrentSession(newSession);

				String displayNameText = displayNameEditText.getText()
						.toString();
				String displayEmailText = emailEditText.getText().toString();

				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				// The connection uses the name, email and password currently in the form fields.
				mActivity.prepareServerConnection(host, port, session_id,
						displayNameText, displayEmailText,
						sessionPasswordEditText.getText().toString());
				SlingShotController.getInstance(mActivity).isCreatingSession = false;

			} else {

				buildSoftwareUpdateAlertDialogWithOptions(results, false, true);
			}
		}
	}
}
