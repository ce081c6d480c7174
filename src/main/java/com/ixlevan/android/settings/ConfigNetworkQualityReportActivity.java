/*
 * Shows each network quality report held by NetworkQualityDetectionHelper as one row of a list.
 * onCreate fetches the reports once and turns each into a map of display strings keyed by column
 * name. A SimpleAdapter then binds those keys to the row layout's views. The list is built only in
 * onCreate, so reports added while the screen is open don't appear until it is reopened. The
 * header back button and the hardware back key both close the screen.
 */
package com.ixlevan.android.settings;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.service.clientInfo.NetworkQualityDetectionHelper;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.wtl.internal.NetworkQualityReport;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity which lists the stored network quality reports.
 * 
 */

public class ConfigNetworkQualityReportActivity extends SwipeBackActivity {

    /**
     * Called once per onCreate, through buildReportRows.
     */
    private ArrayList<NetworkQualityReport> getReports() {
        return NetworkQualityDetectionHelper.getNetworkQualityReports();
    }

    /**
     * Each map holds eleven values under the keys listed in onCreate's from array. A key renamed
     * here but not there leaves its view unfilled.
     */
    private ArrayList<HashMap<String,Object>> buildReportRows() {
        ArrayList<NetworkQualityReport> reportList = getReports();

        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String,Object>>();
        for (int reportIdx = 0; reportIdx < reportList.size(); reportIdx++) {

            NetworkQualityReport report = reportList.get(reportIdx);
            HashMap<String,Object> recordTable = new HashMap<String,Object>();

            // Uses the zero-based list index, so the first report shows as "Report 0" and the
            // third as "Report 2".
            recordTable.put("report", String.format("Report %d", reportIdx));
            recordTable.put("date", report.getDateString());
            recordTable.put("time", report.getTimeString());
            // Numeric fields are stored as decimal strings; for example, an rtt of 120 becomes
            // "120". Bandwidth is taken from the Kbp getter unchanged.
            recordTable.put("rating", Integer.toString(report.getRating()));
            recordTable.put("score", Integer.toString(report.getScore()));
            recordTable.put("packetLoss", Integer.toString(report.getPacketLoss()));
            recordTable.put("rtt", Integer.toString(report.getRtt()));
            recordTable.put("jitter", Integer.toString(report.getJitter()));
            recordTable.put("bandwidth", Integer.toString(report.getBandwidthInKbp()));
            recordTable.put("networkType", report.getNetworkType());
            recordTable.put("outboundProxy", report.getOutboundProxy());

            result.add(recordTable);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_network_quality_reports_activity);

        ListView lv = (ListView)findViewById(R.id.config_network_quality_report_list_view);
        // The from keys and to ids pair by position: "report" fills the record label, "date" the
        // date view, and so on through outbound proxy. Both arrays must keep the same length and
        // order.
        SimpleAdapter adapter = new SimpleAdapter(
                ConfigNetworkQualityReportActivity.this,
                buildReportRows(),
                R.layout.config_network_quality_report_item,
                new String[] { "report", "date", "time", "rating", "score", "packetLoss", "rtt", "jitter", "bandwidth", "networkType", "outboundProxy" },
                new int[] {
                        R.id.network_quality_report_record_label,
                        R.id.network_quality_report_date_value,
                        R.id.network_quality_report_time_value,
                        R.id.network_quality_report_rating_value,
                        R.id.network_quality_report_score_value,
                        R.id.network_quality_report_pl_value,
                        R.id.network_quality_report_rtt_value,
                        R.id.network_quality_report_jitter_value,
                        R.id.network_quality_report_bandwidth_value,
                        R.id.network_quality_report_network_type_value,
                        R.id.network_quality_report_outbound_proxy_value}
        ); 
        lv.setAdapter(adapter);

        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.network_quality_report_top_title);
        // Only the back button acts; the other header callbacks are left empty.
        header.setButtonsClickCallback(new HeaderViewBase.HeaderButtons() {
            
            @Override
            public void onRightButtonClick() {
                
            }
            
            @Override
            public void onLeftSecondButtonClick() {
                
            }
            
            @Override
            public void onTitleClick() {
                
            }
            
            @Override
            public void onRightSecondButtonClick() {
                
            }
            
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });
    }
    
    /**
     * Unlike the header back button, which only finishes, this also records HARDWARE_BACK as the
     * dismiss method.
     */
    @Override
    public void onBackPressed()
    {
    	registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
    	finish();
    }
}
