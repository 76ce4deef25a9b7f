/*
 * Turns each LoggerName into a log_item row whose description text and visible panels depend on
 * the logger's status code. getView inflates the layout once per recycled row and caches its views
 * in a LoggerHolder tag. It then hides all three panels and rebuilds the description from start
 * time, interval and enabled data kinds. Status 2 and 3 show the progress panel, either spinning
 * or with a percentage parsed from the title, and status 4 shows the environmental panel filled
 * from the comma-separated summary.
 */
package com.quavarel.companion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The LoggerArrayAdapter provides controller support for displaying a list of
 * LoggerNames. The loggerList is a list of LoggerName objects that are fed in
 * the constructor. The LoggerHolder contains different views that display
 * environmental data and logger status for each of the LoggerName objects
 * displayed on the screen.
 * 
 */
public class LoggerArrayAdapter extends ArrayAdapter<LoggerName> {

	/**
	 * This is the same list instance handed to the superclass; getCount, getItem and getView read
	 * it directly.
	 */
	private List<LoggerName> loggerList;
	private Context context;

	/**
	 * Constructor to create a LoggerArrayAdapter.
	 * 
	 * @param requestList
	 *            List of LoggerName objects
	 * 
	 * @param ctx
	 *            Context
	 */
	public LoggerArrayAdapter(List<LoggerName> requestList, Context ctx) {

		super(ctx, R.layout.log_item, requestList);

		this.loggerList = requestList;
		this.context = ctx;
	}

	@Override
	public int getCount() {
		return this.loggerList.size();
	}

	@Override
	public LoggerName getItem(int position) {
		return this.loggerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		LoggerName tLoggerName = this.loggerList.get(position);
		// The ID is the item's hashCode, so items with equal hash codes share an ID.
		return tLoggerName.hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LoggerHolder holder = new LoggerHolder();

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.log_item, null);

			TextView tvLoggerTitleV = (TextView) v
					.findViewById(R.id.textViewLoggerTitle);

			TextView tvLoggerDescV = (TextView) v
					.findViewById(R.id.textViewLoggerDesc);

			LinearLayout llEnvV = (LinearLayout) v
					.findViewById(R.id.linearLayoutEnvironmental);

			LinearLayout llActV = (LinearLayout) v
					.findViewById(R.id.linearLayoutActivity);

			LinearLayout llProgV = (LinearLayout) v
					.findViewById(R.id.linearLayoutInProgress);

			TextView tvTempLogV = (TextView) v
					.findViewById(R.id.textViewTempLog);

			TextView tvHumiLogV = (TextView) v
					.findViewById(R.id.textViewHumiLog);

			TextView tvPresLogV = (TextView) v
					.findViewById(R.id.textViewPressureLog);

			TextView tvActLogV = (TextView) v.findViewById(R.id.textViewActLog);

			ProgressBar pbPendV = (ProgressBar) v
					.findViewById(R.id.progressBarPend);

			TextView tvPendProgV = (TextView) v
					.findViewById(R.id.textViewPendProgBar);

			TextView tvPendDescV = (TextView) v
					.findViewById(R.id.textViewLogPendDesc);

			holder.tvLoggerTitle = tvLoggerTitleV;
			holder.tvLoggerDesc = tvLoggerDescV;
			holder.llEnv = llEnvV;
			holder.llAct = llActV;
			holder.llProg = llProgV;
			holder.tvTempLog = tvTempLogV;
			holder.tvHumiLog = tvHumiLogV;
			holder.tvPresLog = tvPresLogV;
			holder.tvActLog = tvActLogV;
			holder.pbPend = pbPendV;
			holder.tvPendProg = tvPendProgV;
			holder.tvPendDesc = tvPendDescV;

			v.setTag(holder);
		} else {
			holder = (LoggerHolder) v.getTag();
		}

		LoggerName p = this.loggerList.get(position);

		int status = p.getStatus();

		holder.tvLoggerTitle.setText(p.getDesc());

		String time = "";
		int interval = p.getInterval();
		StringBuilder strDesc = new StringBuilder();
		// A 12-hour time with AM/PM marker, then short weekday and month/day/two-digit year,
		// formatted in the device's default locale and time zone.
		SimpleDateFormat timeFormat = new SimpleDateFormat(
				"hh:mm a, EEE M/d/yy");

		time = timeFormat.format(p.getTime());

		// All panels are hidden first because a recycled row may still show panels set for a
		// previous item; the status branches below re-show only what applies.
		holder.llEnv.setVisibility(View.GONE);
		holder.llProg.setVisibility(View.GONE);
		holder.llAct.setVisibility(View.GONE);

		strDesc.append("Started at " + time + " with data logged every "
				+ interval);
		// An interval of 1 reads "every 1 minute."; any other value, including 0, reads "minutes."
		if (interval == 1)
			strDesc.append(" minute.");
		else
			strDesc.append(" minutes.");

		strDesc.append("\nLogging ");

		// With both flags set the line reads "Logging Environmental and Activity Data."; with
		// neither it reads "Logging  Data." with no kind named.
		if (p.getEnvEn())
			strDesc.append("Environmental");
		if (p.getActEn()) {
			if (p.getEnvEn())
				strDesc.append(" and ");
			strDesc.append("Activity");
		}

		strDesc.append(" Data.");

		if (status == 2) // pending in progress. add progress bar
		{
			holder.llProg.setVisibility(View.VISIBLE);

			strDesc.append("\nContains " + p.getInstances() + " data points.");

			// Status 2 has no count to show yet, so the bar runs in indeterminate mode with a
			// "Preparing..." label.
			holder.pbPend.setIndeterminate(true);
			holder.tvPendProg.setText("Preparing...");
			holder.tvPendDesc.setVisibility(View.GONE);
		}

		if (status == 3) // pending in progress. add progress bar
		{
			holder.llProg.setVisibility(View.VISIBLE);

			strDesc.append("\nContains " + p.getInstances() + " data points.");

			String title = p.getDesc();
			// The title must contain a colon followed by two numbers separated by a slash; only
			// the text between the first colon and any second colon is parsed.
			String[] titleArr = title.split(":");
			String[] progValArr = titleArr[1].split("/");

			Double den = Double.valueOf(progValArr[0]);
			Double num = Double.valueOf(progValArr[1]);

			// The first number is divided by the second and scaled to a percentage: a title ending
			// ":3/8" gives 37.5, which HALF_UP rounding turns into 38, shown as "38 %".
			Double progValDbl = (den / num) * 100;
			BigDecimal progressVal = BigDecimal.valueOf(progValDbl);
			progressVal = progressVal.setScale(0, RoundingMode.HALF_UP);
			int progVal = progressVal.intValue();

			holder.pbPend.setIndeterminate(false);
			holder.pbPend.setProgress(progVal);
			holder.tvPendProg.setText(progVal + " %");
			holder.tvPendDesc.setVisibility(View.GONE);

		}

		if (status == 4) {
			String summary = p.getSummary();

			// The summary must split into at least nine comma-separated fields; each panel shows
			// its caption then three fields, temperature using 0, 4, 3, humidity 1, 6, 5 and
			// pressure 2, 8, 7, in that order.
			String[] sumArr = summary.split(",");

			holder.llEnv.setVisibility(View.VISIBLE);

			strDesc.append("\nContains " + p.getInstances() + " data points.");

			holder.tvTempLog.setText("Temperature\n" + sumArr[0] + "\n"
					+ sumArr[4] + "\n" + sumArr[3]);

			holder.tvHumiLog.setText("Humidity\n" + sumArr[1] + "\n" + sumArr[6]
					+ "\n" + sumArr[5]);

			holder.tvPresLog.setText("Pressure\n" + sumArr[2] + "\n"
					+ sumArr[8] + "\n" + sumArr[7]);

		}

		// Set after all status branches so the "Contains ... data points." line they append is
		// included.
		holder.tvLoggerDesc.setText(strDesc);

		return v;

	}

	/**
	 * Holds a row's looked-up views so a recycled row needs no findViewById calls; each instance
	 * lives as its row View's tag.
	 */
	private static class LoggerHolder {
		public TextView tvLoggerTitle;
		public TextView tvLoggerDesc;
		public LinearLayout llEnv;
		public LinearLayout llAct;
		public LinearLayout llProg;
		public TextView tvTempLog;
		public TextView tvHumiLog;
		public TextView tvPresLog;
		public TextView tvActLog;
		public ProgressBar pbPend;
		public TextView tvPendProg;
		public TextView tvPendDesc;
	}
}
