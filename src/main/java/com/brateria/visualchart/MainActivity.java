/*
 * Runs the tablet side of a visual acuity chart that a paired phone drives over Wi‑Fi or
 * Bluetooth. The read callback decodes one-byte commands that store the test settings, select a
 * row, reset the test or deliver the viewer's answered direction. The activity draws rows of
 * rotated "C" rings: the rows in portrait, or one to three rows around the current row in
 * landscape. It picks which columns to ask, places a pointer under the asked column and scores
 * each answer against that column's rotation. Scoring moves the test down through advanceRound or
 * up through goPreviousRow, rebuilds the view on the UI thread and reports the new row or the
 * final row back to the phone. State such as currentRow, currentIndex, answers, testIndexes,
 * testDirections and directionGroups is shared between the read callback and the UI runnables, and
 * every rebuild regenerates directionGroups before the pointer or the test selection reads it.
 */
package com.brateria.visualchart;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.BrightnessChangeListener;
import app.ChartData;
import app.Packet;
import app.RowItem;
import app.Utils;
import app.connection.BluetoothConnection;
import app.connection.ConnectListener;
import app.connection.Connection;
import app.connection.ReadListener;
import app.connection.WifiConnection;
import app.storage.SpUtils;

import screen.ScreenScale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * All test progress lives in instance fields, so every rebuild path (restartRound, resetTest,
 * advanceRound, goPreviousRow, the row-select command) resets a different subset of them; check
 * which flags each path keeps before adding one.
 */
public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * 检测方案
     */
    private int pattern = 0;
    /**
     * loadConfig sets this to the received start row plus 5; only patterns other than 0 begin at
     * it.
     */
    private int startRow = 0;
    /**
     * Set by loadConfig to the received end row plus 10. For example, a received end of 2 gives
     * 12, and advanceRound reports a result instead of moving down once a row at or past 12 is
     * passed.
     */
    private int endRow = 0;
    /**
     * 测试距离
     * 0、5米 其他、2.5米
     */
    private int distance;

    /**
     * 指针所在行数
     */
    private int currentRow = 0;

    /**
     * 指针所在列数
     */
    private int currentIndex = 0;

    /**
     * Filled once in onCreate; both pointer methods derive column widths and vertical centring
     * from its widthPixels and heightPixels.
     */
    private DisplayMetrics displayMetrics;

    /**
     * 当前方案需要测试的索引集合
     */
    private List<Integer> testIndexes;

    /**
     * 测试需要的方向集合
     */
    private List<Integer> testDirections = new ArrayList<>();

    /**
     * 视力表各行信息集合
     */
    private List<RowItem> items;

    /**
     * 当前行需要正确的答案数量
     */
    public int needCorrectNum = 0;

    /**
     * 是否继续向下一行推进
     */
    public boolean isRowActive = true;

    /**
     * 存放答案的集合
     */
    public List<Boolean> answers = new ArrayList<>();

    /**
     * 回到第一行的次数 超过1次时通知手机端显示其他选项
     */
    public int otherOptionCount = 0;

    /**
     * 是否为第一次
     */
    private boolean isFirstAttempt = true;


    /**
     * 读取数据监听
     */
    private ReadListener readListener = new ReadListener() {
        // Nothing is reset when the link closes, so the chart keeps its current row and answers.
        @Override
        public void onClose() {
        }

        @Override
        public void onRead(byte[] bytes) {
            // An empty packet leaves command at 0, which is then dropped by the length check of
            // the direction branch.
            int command = 0;
            if (bytes.length > 0) {
                command = Utils.byteToInt(bytes[0]);
            }

            Log.i(TAG, "tt_bt onSocketRead-> " + Arrays.toString(bytes));
            // Multi-byte fields are 4-byte ints decoded by Utils.bytesToInt, with the command in
            // byte 0.
            if (command == 4) {//通用参数：0x04|检测方案(int)|起始行数(int)|结束行数(int)|检测视距(int)
                // A complete settings packet is 17 bytes: the command byte plus four ints at
                // offsets 1, 5, 9 and 13. Shorter packets are ignored without any reply.
                if (bytes.length > 16) {
                    byte[] pattern = new byte[]{bytes[1], bytes[2], bytes[3], bytes[4]};
                    byte[] startRow = new byte[]{bytes[5], bytes[6], bytes[7], bytes[8]};
                    byte[] endRow = new byte[]{bytes[9], bytes[10], bytes[11], bytes[12]};
                    byte[] distance = new byte[]{bytes[13], bytes[14], bytes[15], bytes[16]};
                    int pattern_int = Utils.bytesToInt(pattern);
                    int startRow_int = Utils.bytesToInt(startRow);
                    int endRow_int = Utils.bytesToInt(endRow);
                    int distance_int = Utils.bytesToInt(distance);

                    Log.i(TAG, "tt_bt onClientRead-> pattern: " + pattern_int + " ,startRow: " + startRow_int + " ,endRow: " + endRow_int + " ,distance: " + distance_int);
                    // The values are persisted rather than assigned to fields, because
                    // restartRound calls loadConfig, which reads these same four keys back and
                    // applies the row offsets.
                    getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).edit().putInt("pattern", pattern_int).apply();
                    getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).edit().putInt("start_row", startRow_int).apply();
                    getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).edit().putInt("end_row", endRow_int).apply();
                    getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).edit().putInt("distance", distance_int).apply();
                    // The rebuild is posted to the UI thread; until it runs, the old row and
                    // answers stay in effect.
                    restartRound();
                }
            } else if (command == 0) {//收到方向：0x00|方向(int)
                // A direction packet needs 5 bytes: the command and one int.
                if (bytes.length < 5) {
                    return;
                }
                byte[] direction = new byte[]{bytes[1], bytes[2], bytes[3], bytes[4]};
                int direction_int = Utils.bytesToInt(direction);
                // Pattern 2 is a free pointer mode with no scoring: the answer only moves the
                // cursor, and moveCursor ignores any value other than 1 and 3.
                if (pattern == 2) {
                    moveCursor(direction_int);
                    return;
                }

                // The expected answer is the rotation of the column testIndexes.get(currentIndex),
                // stored in testDirections in asking order when the row was built.
                int directionTest = testDirections.get(currentIndex);

                if (direction_int == directionTest) {
                    answers.add(true);
                } else {
                    answers.add(false);
                }

                Log.e("execute", "defaultRow:" + currentRow + "answers:" + answers.toString());
                // Counts are taken over every answer given in the current row, since answers is
                // cleared whenever the row changes.
                int trues = 0;
                int falses = 0;

                for (int i = 0; i < answers.size(); i++) {
                    if (answers.get(i)) {
                        trues++;
                    } else {
                        falses++;
                    }
                }

                // A single wrong answer clears isFirstAttempt until resetTest sets it again, and
                // the target is recomputed with the stricter table. For example, pattern 0 at row
                // 5 needs 1 on a first attempt and 2 afterwards.
                if (falses > 0) {
                    isFirstAttempt = false;
                    computeCorrectTarget();
                }

                Log.e("execute", "needCorrectNum：" + needCorrectNum + "currentCorrectNum：" + trues);

                // While the row still has unasked columns, the answer either ends the row early or
                // moves to the next column. With needCorrectNum 2: [false,false] gives falses 2 >
                // 1 and goes back a row, [true,false] asks the next column, and [true,true]
                // advances.
                if (answers.size() < items.get(currentRow).columns) {
                    if (trues < needCorrectNum) {
                        // falses > needCorrectNum - 1 means as many wrong answers as the number
                        // needed correct.
                        if (falses > needCorrectNum - 1) {
                            goPreviousRow();
                        } else {
                            currentIndex++;//继续测试下一个
                            // The pointer is moved through runOnUiThread because it changes view
                            // layout parameters.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    placeLandscapePointer();
                                }
                            });
                        }
                    } else if (trues == needCorrectNum) {//达到需要正确的次数 进入下一行
                        advanceRound();
                    }
                } else {//本行已全部作答
                    // Once every column is answered, fewer correct than needed sends the test back
                    // a row and exactly the needed count advances it.
                    if (trues < needCorrectNum) {
                        goPreviousRow();
                    } else if (trues == needCorrectNum) {//达到需要正确的次数 进入下一行
                        advanceRound();
                    }
                }
            } else if (command == 1) {//设置当前选中行数：0x01|行数(int)
                // Needs 5 bytes: the command and the row int.
                if (bytes.length < 5) {
                    return;
                }
                byte[] data = new byte[]{bytes[1], bytes[2], bytes[3], bytes[4]};
                int dataInt = Utils.bytesToInt(data);
                // Row indexes outside the loaded chart, or arriving before items is set, are
                // ignored.
                if (items == null || dataInt < 0 || dataInt >= items.size()) {
                    return;
                }
                // Choosing a row clears the row's answers but keeps isFirstAttempt and
                // otherOptionCount, so the stricter targets still apply after an earlier mistake.
                currentRow = dataInt;
                currentIndex = 0;
                answers.clear();
                isRowActive = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Either builder regenerates the ring directions and, outside pattern 2,
                        // picks new columns to ask.
                        if (isPortrait) {
                            buildPortraitView();
                        } else {
                            buildLandscapeView();
                        }
                    }
                });

            } else if (command == 5) {//重置测试：0x05
                // Unlike the settings command, a reset also clears the first-attempt and first-row
                // failure counters.
                resetTest();
            }

        }
    };

    /**
     * 服务端socket监听
     */
    private ConnectListener connectListener = new ConnectListener() {
        @Override
        public void onConnected() {
            // The state label is the only visible sign of the link; in portrait the connection
            // panel is hidden once a phone connects.
            connectionState.setText("已连接");
            if (isPortrait) {//竖屏连接后隐藏连接布局
                findViewById(R.id.portConLayout).setVisibility(View.GONE);
            }
        }

        @Override
        public void onDisconnected() {
            connectionState.setText("已断开");
        }

        @Override
        public void onListening() {
            // connectionType 0 is Wi‑Fi, so the local IPv4 address is shown for the phone to
            // connect to.
            if (connectionType == 0) {
                if (Utils.isNetworkConnected(MainActivity.this)) {
                    String ip;
                    try {
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        //获取本机Ip
                        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                        ip = (ipAddress & 0xFF) + "."
                                + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF)
                                + "." + (ipAddress >> 24 & 0xFF);
                    } catch (Exception ex) {
                        // On failure, the error text and the exception message are shown in place
                        // of the address.
                        ip = " 获取IP出错鸟!!!!请保证是WIFI,或者请重新打开网络!\n" + ex.getMessage();
                    }
                    connectionInfo.setText("网络:" + ip);
                } else {
                    connectionInfo.setText("无网络连接");
                }
            } else {
                // In Bluetooth mode, the adapter's name and the address from
                // Utils.getBluetoothAddress are shown instead.
                connectionInfo.setText("蓝牙:" + BluetoothAdapter.getDefaultAdapter().getName() + ":" + Utils.getBluetoothAddress());
            }

            Log.i(TAG, "tt_bt onServerListening-> ");
        }
    };

    /**
     * 每一排的方向集合
     */
    private List<List<Integer>> directionGroups = new ArrayList<>();

    /**
     * 是否竖屏
     */
    private boolean isPortrait;

    /**
     * 连接方式 0为Wifi 1为蓝牙
     */
    private int connectionType;

    /**
     * Parent LinearLayout that both builders empty and refill with one inflated row layout per
     * displayed chart line.
     */
    private LinearLayout rowContainer;

    /**
     * Shows "5米" or "2.5米", set by loadConfig from the stored distance.
     */
    private TextView distanceText;

    /**
     * 光标
     */
    private ImageView pointerView;

    /**
     * 连接信息
     */
    private TextView connectionInfo;

    /**
     * 连接状态
     */
    private TextView connectionState;

    /**
     * 切换光标按钮
     */
    private TextView toggleView;

    /**
     * socket连接
     */
    private Connection connection;

    /**
     * 是否为指定的平板
     */
    private boolean isTargetDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exits before any layout or connection is set up; connection stays null, which is what
        // onDestroy checks before closing and unregistering.
        if (SpUtils.getInstance().getBoolean("IS_CHECK_ERROR")) {//检测错误标记为true则退出启动
            finish();
            return;
        }

        setContentView(R.layout.activity_selection_game);
        //设置全屏
        setFullscreenFlags(this);
        //隐藏系统UI
        hideSystemUi(this);
        //分辨率 标识 机器码拼接
        displayMetrics = Utils.getDisplayMetrics(MainActivity.this);
        // The key is width:height:build fingerprint; a matching entry in ChartData.deviceScales
        // replaces ChartData.scale before any ring sizes are computed.
        String metrics = displayMetrics.widthPixels + ":" + displayMetrics.heightPixels + ":" + Build.FINGERPRINT;
        if (ChartData.deviceScales.get(metrics) != null) ChartData.scale = ChartData.deviceScales.get(metrics).doubleValue();

        rowContainer = findViewById(R.id.rows);
        distanceText = findViewById(R.id.distance);
        pointerView = findViewById(R.id.pointer);
        connectionInfo = findViewById(R.id.connection_info);
        connectionState = findViewById(R.id.connected);
        toggleView = findViewById(R.id.tv_switch);

        // The pointer's tag acts as a string flag for which image is showing, so the layout must
        // give it an initial tag of "0" or "1".
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pointerView.getTag().equals("0")) {
                    pointerView.setImageResource(R.drawable.pointer_up);
                    pointerView.setTag("1");
                } else {
                    pointerView.setImageResource(R.drawable.pointer_low);
                    pointerView.setTag("0");
                }
            }
        });

        // Undefined orientation is treated as portrait.
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        // Only a device whose resolution and fingerprint match this exact string gets the windowed
        // portrait layout and the letterSize-based sizing.
        String targetMachineCode = "1080:1920:Android/rk3288/rk3288:5.1.1/LMY49F/root06121457:userdebug/test-keys";
        isTargetDevice = metrics.equals(targetMachineCode);
        // loadConfig has to run after the views are found, because it writes distanceText, and
        // before the builders, which read items and currentRow.
        loadConfig();

        if (isPortrait) {
            buildPortraitView();
            ((TextView) findViewById(R.id.selected_row)).setTextSize(40);
            distanceText.setTextSize(20);
            ((TextView) findViewById(R.id.decimal)).setTextSize(20);
        } else {
            buildLandscapeView();
        }

        // Defaults to 1, which is Bluetooth.
        connectionType = SpUtils.getInstance().prefs.getInt("IS_WIFI_MODE", 1);//0为wifi
        initConnection();

        // The receiver starts the Bluetooth link once the adapter reports itself enabled, which
        // covers initConnection's case where the adapter was still off.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);

        //竖屏初始化设置连接布局
        if (isPortrait) {
            // Tapping the selected-row label toggles the connection panel; onDestroy saves its
            // visibility for the next launch.
            findViewById(R.id.selected_row).setOnClickListener(v -> {
                View viewById = findViewById(R.id.portConLayout);
                viewById.setVisibility(viewById.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            });

            // The flag is written before the dialog is shown, so the hint appears on one launch
            // only.
            if (SpUtils.getInstance().prefs.getBoolean("IS_FIRST_RUN", true)) {
                SpUtils.getInstance().prefs.edit().putBoolean("IS_FIRST_RUN", false).apply();
                AlertDialog.Builder firstDialog = new AlertDialog.Builder(this);
                firstDialog.setTitle("提示");
                firstDialog.setMessage("如果需要显示切换连接方式,请点击标题");
                firstDialog.setPositiveButton("确定", null);
                AlertDialog alertDialog = firstDialog.create();
                alertDialog.setCancelable(true);
                alertDialog.show();
            }


            // Restores the panel visibility that onDestroy saved.
            boolean isNeedShowLayout = SpUtils.getInstance().getBoolean("IS_NEED_SHOW_PORT_VIE");
            if (isNeedShowLayout) {
                findViewById(R.id.portConLayout).setVisibility(View.VISIBLE);
            }
        }


        SeekBar seekBar = findViewById(R.id.number_seek_bar);
        // Brightness is stored as 0–255, defaults to full, and is applied before the seek bar
        // mirrors it; BrightnessChangeListener handles later changes.
        int light = SpUtils.getInstance().prefs.getInt("SET_LIGHT", 255);
        Utils.setBrightness(this, light);
        seekBar.setProgress(light);
        seekBar.setOnSeekBarChangeListener(new BrightnessChangeListener(this));
    }

    private void initConnection() {
        // Any previous connection must be closed by the caller; viewChangeConnect does so before
        // calling this.
        if (connectionType == 0) {
            connection = new WifiConnection();
            connection.start(readListener, connectListener);
        } else {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            connection = new BluetoothConnection();
            //检查蓝牙是否开启
            if (mBluetoothAdapter.isEnabled()) {
                connection.start(readListener, connectListener);
            } else {
                //直接开启失败时请求用户开启
                if (!mBluetoothAdapter.enable()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                    startActivityForResult(enableIntent, 11);
                }
            }
        }
    }

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The check runs on every state change, so the link is started whenever the
                    // adapter is enabled afterwards, but only in Bluetooth mode.
                    if (connectionType == 1 && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        connection.start(readListener, connectListener);
                    }
                    Log.i(TAG, "tt_bt onReceive-> 蓝牙状态改变 " + BluetoothAdapter.getDefaultAdapter().isEnabled());
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // connection is null only when onCreate stopped before registering the receiver.
        if (connection != null) {
            connection.close();
            unregisterReceiver(bluetoothReceiver);
        }

        // Saves whether the portrait connection panel was open, for onCreate to restore.
        if (isPortrait) {
            boolean isVisible = findViewById(R.id.portConLayout).getVisibility() == View.VISIBLE;
            SpUtils.getInstance().prefs.edit().putBoolean("IS_NEED_SHOW_PORT_VIE", isVisible).apply();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 1 is only logged; other codes go to the default handling.
        if (requestCode == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("DiscoverActivity", "Permisson  ok");
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.d("DiscoverActivity", "Permisson  error");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void loadConfig() {
        // All four settings default to 0 when the phone has never sent them: pattern 0, 5 metres,
        // start 0 and end 0.
        pattern = getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).getInt("pattern", 0);
        int startRow_int = getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).getInt("start_row", 0);
        int endRow_int = getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).getInt("end_row", 0);
        distance = getApplicationContext().getSharedPreferences("config_info", Context.MODE_PRIVATE).getInt("distance", 0);

        // Received rows are offsets into the chart: a received start of 0 becomes row 5, and a
        // received end of 0 becomes row 10. Pattern 0 always starts from the top row regardless.
        startRow = startRow_int + 5;
        if (pattern != 0) {
            currentRow = startRow;
        } else {
            currentRow = 0;
        }
        // The phone is told the starting row before the view is built.
        sendCurrentRow(currentRow);

        //保存测试区间结束行数
        endRow = endRow_int + 10;

        // Distance 0 selects the 5 metre chart; any other value selects the 2.5 metre chart.
        if (distance == 0) {//5米
            items = ChartData.fiveMeterRows;
            distanceText.setText("5米");

            if (isPortrait) {
                ((TextView) findViewById(R.id.selected_row_type)).setText("标准检查5米");
            }
        } else {//2.5米
            items = ChartData.twoHalfMeterRows;
            distanceText.setText("2.5米");
            if (isPortrait) {
                ((TextView) findViewById(R.id.selected_row_type)).setText("标准检查2.5米");
            }
        }
    }

    private void resetTest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loadConfig also resets currentRow, so the test restarts from the configured
                // start row.
                loadConfig();
                currentIndex = 0;
                answers.clear();
                isRowActive = true;
                isFirstAttempt = true;
                otherOptionCount = 0;
                // buildLandscapeView returns at once in portrait, so calling both builders works
                // for either orientation.
                buildLandscapeView();
                if (isPortrait) {
                    buildPortraitView();
                }
            }
        });

    }


    /**
     * 横屏布局 指针
     */
    private void placeLandscapePointer() {
        // Both orientations call this name, so portrait is redirected to its own layout math.
        if (isPortrait) {
            placePortraitPointer();
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pointerView.getLayoutParams();
        RowItem activeItem = items.get(currentRow);

        //状态栏高度
        int statusBarHeight = 0;
        int screenHeight = displayMetrics.heightPixels;
        // With statusBarHeight fixed at 0 this equals heightPixels and is only logged.
        int screenHeight_other = screenHeight - Utils.dp2px(this, statusBarHeight);
        Log.i(TAG, "tt_bt initPointLocation-> " + screenHeight_other);
        // The columns share the screen width minus 70dp on each side. For example, 1920 px wide at
        // density 2 leaves 1640 px, so 5 columns are 328 px each.
        int colTotalWidth = displayMetrics.widthPixels - Utils.dp2px(this, 140);
        int pointerOffset = 20;
        int rowWidth = colTotalWidth / activeItem.columns;
        // Ring diameter in pixels is the row's letterSize divided by the screen ratio, rounded,
        // which is the same formula buildLandscapeView uses for the ring views.
        int diameter = (int) Math.round(activeItem.letterSize / ScreenScale.getRatio(this));

        // Clamped to 0 so the top row has no previous row to read.
        int preRow = currentRow > 0 ? currentRow - 1 : 0;
        int diameter_pre = (int) Math.round(items.get(preRow).letterSize / ScreenScale.getRatio(this));//前一个item直径

        // The slot is which displayed line holds the current row, matching the order
        // buildLandscapeView inflates: one line gives slot 0, and two lines, or three lines when
        // not on the last row, give the middle slot 1. Since && binds tighter than ||, two lines
        // always give slot 1, and only the last row with three lines reaches slot 2.
        int rowSize = activeItem.visibleRows;
        int slot;
        if (rowSize == 1) {
            slot = 0;
        } else if (rowSize == 2 || rowSize == 3 && currentRow < items.size() - 1) {
            slot = 1;
        } else {
            //最后一行时指针在第三排
            slot = 2;
        }
        int spaceHeight = (int) Math.round(ChartData.rowSpacing / ScreenScale.getRatio(this));//留控件间距

        // When several lines are shown, every slot is measured with the previous row's diameter,
        // as an approximation of the first displayed line.
        if (activeItem.visibleRows > 1) diameter = diameter_pre;

        // blockTop is half of the height left after the rows and gaps, which centers the block
        // vertically. For 3 rows of 100 px with 40 px gaps on a 1080 px screen, blockTop =
        // (1080 - 300 - 80) / 2 = 350.
        int blockTop = (displayMetrics.heightPixels - rowSize * diameter - (rowSize - 1) * spaceHeight) / 2;

        // Top margin is the bottom edge of the pointer's display slot plus a 20 px offset.
        // Continuing the example, slot 1 gives 200 + 40 + 350 + 20 = 610.
        int marginTop = diameter * (slot + 1) + spaceHeight * slot + blockTop + pointerOffset;
        int marginLeft;
        //每一行以最左边为0 然后依次增加
        if (pattern != 2) {
            // x is the left margin, plus half a column, plus one column width per column index.
            // For example, with 140 px margin, 328 px columns and asked column 2: 140 + 164 + 656
            // = 960.
            marginLeft = Utils.dp2px(this, 70) + rowWidth / 2 + rowWidth * (testIndexes.get(currentIndex));
        } else {
            // Pattern 2 has no asked columns, so the pointer sits directly under the free cursor
            // column.
            marginLeft = Utils.dp2px(this, 70) + rowWidth / 2 + rowWidth * (currentIndex);
            // In pattern 2 the phone gets the whole displayed row's directions plus the pointer
            // column. directionGroups follows the display order, so the slot is the current row.
            sendDirections(currentIndex, directionGroups.get(slot));
            Log.i(TAG, "tt_bt initPointLocation-> " + directionGroups.toString()
                    + "  :  " + testDirections.toString());//所有排的方向 当前排需要测试的方向
        }
        // Margins are relative to the pointer's RelativeLayout parent, and both are set together
        // so x and y stay in step.
        layoutParams.setMargins(marginLeft, marginTop, 0, 0);

        pointerView.setLayoutParams(layoutParams);
    }

    /**
     * Bottom y of each portrait row as built. It is indexed like directionGroups, so the
     * target-device window offset applies to both.
     */
    private List<Integer> yPositions = new ArrayList<>();

    /**
     * 按列数生成随机方向集合
     *
     */
    private List<Integer> buildDirections(int columns) {
        // Full groups of four are permutations of the directions 0–3, and a partial group is the
        // head of another permutation. Each group's first value differs from the previous group's
        // last, so neighbouring columns never share a direction. For example, 6 columns gives one
        // group like [2,0,3,1], then [3,1] from a permutation not starting with 1, making
        // [2,0,3,1,3,1].
        List<Integer> retList = new ArrayList<>();
        int count = columns / 4;
        int remainder = columns % 4;

        for (int i = 0; i < count; i++) {
            // -1 matches no direction, so the first group is unrestricted.
            int groupRemainder = -1;
            if (retList.size() > 0) {
                groupRemainder = retList.get(retList.size() - 1);
            }
            List<Integer> directionList = buildRandomOrder(groupRemainder);
            retList.addAll(directionList);
        }

        if (remainder > 0) {
            List<Integer> directionList;
            if (retList.size() > 0) {
                directionList = buildRandomOrder(retList.get(retList.size() - 1));
            } else {
                directionList = buildRandomOrder(-1);
            }
            List<Integer> childList = new ArrayList<>();
            for (int i = 0; i < remainder; i++) {
                childList.add(directionList.get(i));
            }
            retList.addAll(childList);
        }
        return retList;
    }

    /**
     * 生成0到3的随机排列 首位不等于limit
     *
     */
    private List<Integer> buildRandomOrder(int limit) {
        // Draws 0–3 without replacement, then swaps the first two values if the first equals
        // limit. Because the values are distinct, the new first never equals limit. For example,
        // limit 2 turns [2,0,1,3] into [0,2,1,3].
        List<Integer> randomList = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            randomList.add(i);
        }
        Random random = new Random();
        List<Integer> resultList = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int index = random.nextInt(randomList.size());
            resultList.add(randomList.get(index));
            randomList.remove(index);
        }

        if (resultList.get(0) == limit) {
            int temp = resultList.get(0);
            resultList.set(0, resultList.get(1));
            resultList.set(1, temp);
        }
        Log.i("four", resultList.toString());
        return resultList;
    }

    /**
     * 创建竖屏
     */
    private void buildPortraitView() {
        // 35dp is the reference height: rows with smaller rings get their gap reduced so the
        // spacing between ring edges stays even.
        int desHeight = 35;

        Log.i(TAG, "tt_bt initPortView-> ");
        // All three are cleared together so their indexes match the displayed rows from the first
        // one shown.
        yPositions.clear();
        directionGroups.clear();
        rowContainer.removeAllViews();

        int start = 0;
        int end = items.size();

        int retViewHeight = 0;//父控件一共的高度

        // The target device shows a window of rows: rows 0–4 while currentRow is below 5, or rows
        // 4 to the end otherwise. A row r in the second window sits at index r - 4, which the
        // other methods write as currentRow - 5 + 1; for example, row 7 is at index 3.
        if (isTargetDevice && currentRow >= 5) {
            start = 4;
        }
        if (isTargetDevice && currentRow < 5) {
            end = 5;
        }

        for (int i = start; i < end; i++) {
            RowItem item = items.get(i);
            View childView = View.inflate(this, R.layout.row_portrait, null);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            //item之间间距
            int itemSpaceHeight = 52;
            // The default gap is 52 px; the target device uses the chart spacing scaled by the
            // screen ratio.
            if (isTargetDevice) itemSpaceHeight = (int) Math.round(ChartData.rowSpacing / ScreenScale.getRatio(this));

            //"C"字直径
            int diameter = item.pixelSize;
            // Other devices use the row's precomputed pixelSize, while the target device derives
            // the size from letterSize the way landscape does.
            if (isTargetDevice) diameter = (int) Math.round(item.letterSize / ScreenScale.getRatio(this));

            //跟之前一个子控件高度对比 保证子控件高度已最高的计算 然后居中

            int desMargin = Utils.dp2px(this, desHeight);

            // The gap above a row is the full spacing when its rings exceed 35dp (none for the top
            // row). Otherwise half of each undersized ring's shortfall is subtracted. For example,
            // spacing 52, reference 70, ring 30 and previous ring 40 give 52 - 20 - 15 = 17; with
            // a previous ring above 70 the gap is 52 - 20 = 32.
            int divHeight = 0;
            if (diameter > desMargin) {
                divHeight = i == 0 ? 0 : itemSpaceHeight;
            } else {
                int diameter_pre;
                if (isTargetDevice) {
                    diameter_pre = (int) Math.round(items.get(items.indexOf(item) - 1).letterSize / ScreenScale.getRatio(this));
                } else {
                    diameter_pre = items.get(i - 1).pixelSize;
                }

                if (diameter_pre > desMargin) {
                    divHeight = itemSpaceHeight - (desMargin - diameter) / 2;
                } else {
                    divHeight = (int) Math.round(itemSpaceHeight - (desMargin - diameter_pre) / 2.0 - (desMargin - diameter) / 2.0);
                }
            }


            containerParams.setMargins(0, divHeight, 0, 0);
            childView.setLayoutParams(containerParams);

            rowContainer.addView(childView);

            // The pointer positions use a separate running estimate based on the chart spacing,
            // not the layout gaps computed above.
            int lineSpaceHeight = (int) Math.round(ChartData.rowSpacing / ScreenScale.getRatio(this));

            //父控件高度动态计算
            int calTopMargin = (retViewHeight + lineSpaceHeight + diameter);
            if (i == 0) calTopMargin = diameter;
            retViewHeight = calTopMargin;

            yPositions.add(retViewHeight);

            TextView alternate = childView.findViewById(R.id.alternate);
            alternate.setText("" + item.alternateValue);

            TextView decimal = childView.findViewById(R.id.decimal);
            decimal.setText("" + item.decimalValue);

            LinearLayout viewGroup = childView.findViewById(R.id.crosses);

            //当前设备为RK3288 需要特殊处理
            if (isTargetDevice) {
                alternate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                decimal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            }

            // One direction list per displayed row, so directionGroups indexes line up with
            // yPositions.
            List<Integer> directionList = buildDirections(item.columns);
            directionGroups.add(directionList);

            for (int j = 0; j < item.columns; j++) {
                RelativeLayout relativeLayout = new RelativeLayout(this);
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.c);

                RelativeLayout.LayoutParams ringParams = new RelativeLayout.LayoutParams(diameter, diameter);
                ringParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                imageView.setLayoutParams(ringParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Direction d rotates the ring by d × 90 degrees; answers are compared against the
                // same values.
                imageView.setRotation(directionList.get(j) * 90);
                relativeLayout.addView(imageView);


                // Zero width with weight 1 splits the row into equal columns, which is what the
                // pointer's width / columns math assumes.
                LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

                relativeLayout.setLayoutParams(columnParams);
                viewGroup.addView(relativeLayout);
            }
        }

        // Outside pattern 2 the asked columns are chosen now; pattern 2 starts the cursor in the
        // middle column instead.
        if (pattern != 2) {
            applyTestRow();
        } else {
            selectMiddleIndex();
            placePortraitPointer();
        }
    }

    /**
     * 创建横屏
     */
    private void buildLandscapeView() {

        // An immediate return in portrait lets callers invoke this regardless of orientation.
        if (isPortrait) return;

        directionGroups.clear();
        rowContainer.removeAllViews();
        // The current row's visibleRows decides how many lines appear. With several lines, the
        // previous, current and next rows are shown, or the last three rows when on the final row,
        // which keeps the current row in the slot placeLandscapePointer computes.
        RowItem item = items.get(currentRow);
        RowItem rowItem;

        Log.i(TAG, "tt_bt initView-> " + currentRow);

        for (int i = 0; i < item.visibleRows; i++) {
            if (item.visibleRows > 1) {
                if (currentRow < items.size() - 1) {
                    if (i == 0) {
                        rowItem = items.get(currentRow - 1);//当前的前一个
                    } else if (i == 1) {
                        rowItem = items.get(currentRow);//当前
                    } else {
                        rowItem = items.get(currentRow + 1);//当前的下一个
                    }
                } else {//最后一行时显示最后三行
                    if (i == 0) {
                        rowItem = items.get(currentRow - 2);
                    } else if (i == 1) {
                        rowItem = items.get(currentRow - 1);
                    } else {
                        rowItem = items.get(currentRow);
                    }
                }
            } else {
                rowItem = item;
            }

            int diameter = (int) Math.round(rowItem.letterSize / ScreenScale.getRatio(this));//item直径

            View childView = View.inflate(this, R.layout.row_portrait, null);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Only lines after the first get a top gap, computed with the same 35dp rule as
            // portrait, except that the previous ring is found by indexOf in the chart.
            if (rowContainer.getChildCount() > 0) {
                //item之间间距
                int itemSpaceHeight = (int) Math.round(ChartData.rowSpacing / ScreenScale.getRatio(this));
                int desMargin = Utils.dp2px(this, 35);

                if (diameter > desMargin) {
                    containerParams.setMargins(0, itemSpaceHeight, 0, 0);
                } else {
                    int diameter_pre = (int) Math.round(items.get(items.indexOf(rowItem) - 1).letterSize / ScreenScale.getRatio(this));//当前的前一个
                    if (diameter_pre > desMargin) {
                        itemSpaceHeight = itemSpaceHeight - (desMargin - diameter) / 2;
                        containerParams.setMargins(0, itemSpaceHeight, 0, 0);
                    } else {
                        itemSpaceHeight = itemSpaceHeight - (desMargin - diameter_pre) / 2 - (desMargin - diameter) / 2;
                        containerParams.setMargins(0, itemSpaceHeight, 0, 0);
                    }
                }

            }

            childView.setLayoutParams(containerParams);

            rowContainer.addView(childView);
            LinearLayout viewGroup = childView.findViewById(R.id.crosses);
            TextView alternate = childView.findViewById(R.id.alternate);
            alternate.setText("" + rowItem.alternateValue);

            TextView decimal = childView.findViewById(R.id.decimal);
            decimal.setText("" + rowItem.decimalValue);

            List<Integer> directionList = buildDirections(rowItem.columns);
            directionGroups.add(directionList);

            if (pattern != 2) {
                // Reference comparison finds the line that is the current row. Only that line gets
                // asked columns, expected directions and a fresh correct-answer target.
                if (rowItem == items.get(currentRow)) {//选中行生成需要测试的索引
                    testIndexes = buildTestIndexes(directionList);

                    testDirections.clear();
                    for (int dirIndex = 0; dirIndex < testIndexes.size(); dirIndex++) {
                        testDirections.add(directionList.get(testIndexes.get(dirIndex)));
                    }
                    // 计算需要正确的数量
                    computeCorrectTarget();

                    Log.e("初始化", "需要测试的方向集合" + testDirections.toString());
                }
            } else {//选中行选中中间列
                // In pattern 2 only the cursor position is reset, to the current row's middle
                // column.
                if (rowItem == items.get(currentRow)) {
                    selectMiddleIndex();
                }
            }

            Log.i(TAG, "tt_bt initView-> 列数=" + rowItem.columns);
            for (int x = 0; x < rowItem.columns; x++) {
                RelativeLayout relativeLayout = new RelativeLayout(this);
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.c);

                Log.e("width:", "" + diameter);
                RelativeLayout.LayoutParams ringParams = new RelativeLayout.LayoutParams(diameter, diameter);
                ringParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                imageView.setLayoutParams(ringParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Log.e("角度:" + directionList.get(x), "" + directionList.get(x) * 90);
                imageView.setRotation(directionList.get(x) * 90);
                relativeLayout.addView(imageView);

                LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1);
                relativeLayout.setLayoutParams(columnParams);
                viewGroup.addView(relativeLayout);
            }

        }

        // The pointer is placed last because it reads testIndexes and directionGroups, which are
        // set in the loop above.
        placeLandscapePointer();
    }

    /**
     * 随机产生需要测试的索引集合
     *
     * @param directions
     */
    private List<Integer> buildTestIndexes(List<Integer> directions) {
        // Rows with fewer than 4 columns ask every column once in random order. Wider rows take a
        // random direction order and, for each direction, pick a random column anywhere in the row
        // with that rotation, so a column can be asked twice. The first block yields 4 picks and
        // each later block yields 4, or columns % 4 when that is nonzero. For example, 6 columns
        // give 4 + 2 = 6 picks.
        Random random = new Random();
        int randomIndex = random.nextInt(directions.size());

        List<Integer> testIndexes = new ArrayList<>();
        if (directions.size() < 4) {
            int total = directions.size();
            List<Integer> copyList = new ArrayList<>();
            for (int i = 0; i < total; i++) {
                copyList.add(i);
            }

            for (int i = 0; i < total; i++) {
                int index = random.nextInt(copyList.size());
                testIndexes.add(copyList.get(index));
                copyList.remove(index);
            }
            Log.e("初始化", "需要测试的索引集合" + testIndexes.toString());

        } else {
            // Because buildDirections makes the first four columns a full permutation, every
            // direction occurs in a row of 4 or more columns, so indexList is never empty here.
            List<Integer> fourList = buildRandomOrder(-1);
            Log.i("groupby", "directions" + directions.toString());
            Log.i("groupby", "fourList" + fourList.toString());
            for (int i = 0; i < directions.size(); i = i + 4) {

                List<Integer> copyList = new ArrayList<>();
                copyList.addAll(fourList);
                int paddingCount = directions.size() % 4;
                int forCount = paddingCount == 0 || i == 0 ? 4 : paddingCount;

                for (int j = 0; j < forCount; j++) {
                    List<Integer> indexList = new ArrayList<>();
                    for (int k = 0; k < directions.size(); k++) {
                        if (directions.get(k) == fourList.get(j)) {
                            indexList.add(k);
                        }
                    }

                    Log.i("groupby  i=" + i, "indexList" + indexList.toString());
                    testIndexes.add(indexList.get(random.nextInt(indexList.size())));
                    Log.i("groupby  i=" + i, "needList" + testIndexes.toString());
                }
            }
        }

        Log.e("初始化", "需要测试的索引集合" + testIndexes.toString());

        return testIndexes;
    }

    /**
     * 竖屏设置当前需要测试的行
     */
    private void applyTestRow() {
        // Portrait only. It picks the asked columns from the displayed group of the current row,
        // using the window offset on the target device when the second window is showing.
        if (!isPortrait) return;

        List<Integer> directionList;

        if (isTargetDevice && !hasFiveGroups()) {
            directionList = directionGroups.get(currentRow - 5 + 1);
        } else {
            directionList = directionGroups.get(currentRow);
        }


        testIndexes = buildTestIndexes(directionList);

        testDirections.clear();
        for (int k = 0; k < testIndexes.size(); k++) {
            testDirections.add(directionList.get(testIndexes.get(k)));
        }

        Log.i(TAG, "tt_bt setNeedTestRow-> ");
        // The pointer is placed only after testIndexes is replaced, since it reads the first asked
        // column.
        placePortraitPointer();
        computeCorrectTarget();
    }

    /**
     * 竖屏布局 指针
     */
    private void placePortraitPointer() {
        // Uses the same scheme as landscape, but with a 45dp left inset and column width equal to
        // (screen width - 95dp) / columns. For example, 1080 px at density 2 with 5 columns gives
        // (1080 - 190) / 5 = 178 px.
        Log.i(TAG, "tt_bt initPortPoint-> " + currentRow);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pointerView.getLayoutParams();
        RowItem activeItem = items.get(currentRow);
        int wordRadius = Utils.dp2px(this, 45);
        int width = (displayMetrics.widthPixels - Utils.dp2px(this, 95)) / activeItem.columns;

        int marginTop;
        int yOffset = 10;
        int leftWidth = wordRadius + width / 2;
        int marginLeft;

        //每一行以最左边为0 然后依次增加
        if (pattern != 2) {
            marginLeft = leftWidth + width * (testIndexes.get(currentIndex));

        } else {
            marginLeft = leftWidth + width * (currentIndex);

            if (isTargetDevice && !hasFiveGroups())
                sendDirections(currentIndex, directionGroups.get(currentRow - 5 + 1));
            else
                sendDirections(currentIndex, directionGroups.get(currentRow));

            Log.i(TAG, "tt_bt initPointLocation-> " + directionGroups.toString()
                    + "  :  " + testDirections.toString());//所有排的方向 当前排需要测试的方向
        }

        // The pointer sits 10 px below the estimated bottom of the current row's rings.
        if (isTargetDevice && !hasFiveGroups())
            marginTop = yPositions.get(currentRow - 5 + 1) + yOffset;
        else
            marginTop = yPositions.get(currentRow) + yOffset;


        layoutParams.setMargins(marginLeft, marginTop, 0, 0);
        pointerView.setLayoutParams(layoutParams);
    }

    /**
     * 重新开始本轮刷新界面
     */
    private void restartRound() {
        // Keeps isFirstAttempt and otherOptionCount, unlike resetTest. In landscape, applyTestRow
        // returns at once because buildLandscapeView has already chosen the asked columns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadConfig();
                currentIndex = 0;
                answers.clear();
                isRowActive = true;
                if (isPortrait) {
                    buildPortraitView();
                } else {
                    buildLandscapeView();
                    applyTestRow();
                }
            }
        });
    }

    /**
     * 进入下一行 或通知手机端结果
     */
    private void advanceRound() {
        // Once goPreviousRow has cleared isRowActive it stays false, so the next passed row ends
        // the test. Otherwise the test stops after passing a row at or beyond endRow.
        if (isRowActive) {
            if (currentRow < endRow) {
                isRowActive = true;
            } else {
                isRowActive = false;
            }
        }

        if (isRowActive) {//刷新下一行
            // Passing the final chart row also reports the result, even before endRow is reached.
            if (currentRow < items.size() - 1) {//下面还有行
                currentRow++;
                currentIndex = 0;
                answers.clear();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The target device refreshes its portrait window; other devices rebuild
                        // landscape, and applyTestRow covers portrait.
                        if (isTargetDevice) {
                            MainActivity.refreshTargetDevicePortrait(MainActivity.this);
                        } else {
                            buildLandscapeView();
                            applyTestRow();
                        }
                    }
                });
                // This is sent right after posting the rebuild, so the phone can learn the new row
                // before the screen changes.
                sendCurrentRow(currentRow);
            } else {//当前为最后一行
                Log.e("execute", "检测结果为：" + items.get(currentRow).decimalValue);
                sendResult(currentRow);
            }
        } else {
            Log.e("execute", "检测结果为：" + items.get(currentRow).decimalValue);
            sendResult(currentRow);
        }
    }

    /**
     * Direction 1 moves the cursor one column up in index and 3 moves it one column down, clamped
     * to 0..columns - 1; a move past either end is dropped without redrawing.
     */
    private void moveCursor(int direction) {
        if (direction == 1) {
            if (currentIndex + 1 < items.get(currentRow).columns) {
                currentIndex++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        placeLandscapePointer();
                    }
                });
            }
        } else if (direction == 3) {
            if (currentIndex - 1 > -1) {
                currentIndex--;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        placeLandscapePointer();
                    }
                });
            }
        }
    }

    /**
     * 设置全屏 允许布局超出屏幕
     *
     */
    public void setFullscreenFlags(final Activity activity) {
        // Sets FLAG_FULLSCREEN through the attributes, then FLAG_LAYOUT_NO_LIMITS so the layout
        // can extend under the system bars.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.flags |=

                //Value: 1024 = 0x400  手机全屏
                WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.getWindow().setAttributes(params);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * 隐藏系统UI
     *
     */
    public void hideSystemUi(Activity context) {
        // 沉浸模式下隐藏导航栏
        context.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public void viewChangeConnect(View view) {
        // Closes the current link before flipping the mode, so only one connection is open at a
        // time; the new mode is persisted for the next launch.
        if (connection != null) connection.close();
        connectionType = connectionType == 0 ? 1 : 0;
        initConnection();
        if (connectionType == 0) {
            Toast.makeText(this, "切换为wifi模式", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "切换为蓝牙模式", Toast.LENGTH_LONG).show();
        }
        SpUtils.getInstance().prefs.edit().putInt("IS_WIFI_MODE", connectionType).apply();
    }


    //region 发送消息

    /**
     * 控制手机端的当前选中行数
     *
     * @param currentRow
     */
    private void sendCurrentRow(int currentRow) {
        // The packet is command byte 2 followed by the row as encoded by Utils.intToBytes, which
        // mirrors how incoming ints are decoded.
        byte[] bytes = Utils.intToBytes(currentRow);
        byte[] command = {2};
        byte[] target = Utils.concat(command, bytes);
        sendPacket(new Packet(target));
        Log.v("socket", "send 0x02 控制手机端的当前选中行数 : " + Utils.toHexString(target));
    }


    /**
     * 通知手机端结果
     *
     * @param currentRow
     */
    private void sendResult(int currentRow) {
        // Command 3 with the row that ended the test; the phone receives the row index, not the
        // decimal acuity value.
        byte[] bytes = Utils.intToBytes(currentRow);
        byte[] command = {3};
        byte[] target = Utils.concat(command, bytes);
        sendPacket(new Packet(target));
        Log.v("socket", "send 0x03 通知手机端结果 : " + Utils.toHexString(target));
    }

    /**
     * 通知手机显示的方向：
     *
     * @param currentIndex
     * @param directions
     */
    private void sendDirections(int currentIndex, List<Integer> directions) {
        // The layout is command 8, the cursor column as one byte, then one byte per direction. For
        // example, column 2 with directions [1,3,0] gives [8,2,1,3,0].
        byte[] ret = new byte[directions.size() + 2];
        ret[0] = 8;
        ret[1] = (byte) currentIndex;
        for (int i = 0; i < directions.size(); i++) {
            ret[(i + 2)] = directions.get(i).byteValue();
        }

        sendPacket(new Packet(ret));
    }


    /**
     * 返回上一行
     *
     */
    private void goPreviousRow() {

        // Moving up clears isRowActive, so passing the next row ends the test in advanceRound
        // instead of descending again.
        if (currentRow > 0) {//上面还有行
            currentRow--;
            currentIndex = 0;
            answers.clear();
            isRowActive = false;
        } else {//当前为第一行
            // Failing the top row repeats it. The failure counter sends command 6 from the second
            // failure on: the first failure makes the count 1 and sends nothing, and the second
            // makes it 2 and sends.
            currentRow = 0;
            currentIndex = 0;
            answers.clear();
            //第一行再次答错时通知手机端显示其他选项
            otherOptionCount++;
            if (otherOptionCount > 1) {
                byte[] ret = {6};
                sendPacket(new Packet(ret));
                Log.v("socket", "send 0x06 手机端显示其他选项弹窗 : " + Utils.toHexString(ret));
            }
        }
        // The view is refreshed the same way advanceRound does it, then the phone is told the new
        // row.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isTargetDevice) {
                    MainActivity.refreshTargetDevicePortrait(MainActivity.this);
                } else {
                    buildLandscapeView();
                    applyTestRow();
                }
            }
        });
        sendCurrentRow(currentRow);
    }

    /**
     * 竖屏是否只显示了5排
     *
     */
    private boolean hasFiveGroups() {
        // Five groups exist only after a target-device build of the first window (rows 0–4), so
        // callers use this to tell the two windows apart.
        return directionGroups.size() == 5;
    }

    /**
     * 选中当前行中间的列
     */
    private void selectMiddleIndex() {
        // For an even count the left of the two middle columns is chosen: 6 columns give index 2,
        // and 5 columns also give index 2.
        int activeCount = items.get(currentRow).columns;
        int middle = activeCount / 2;
        if (activeCount % 2 == 0) {
            currentIndex = middle - 1;
        } else {
            currentIndex = middle;
        }
    }

    /**
     * 指定平板竖屏刷新：已显示的排与当前行匹配时只重设测试行 否则重建竖屏布局
     *
     */
    public static void refreshTargetDevicePortrait(MainActivity mainActivity) {
        // When the displayed window already contains currentRow, only the asked columns are
        // re-picked; when it does not, the portrait view is rebuilt, which picks them itself.
        if (mainActivity.currentRow < 5 && mainActivity.hasFiveGroups()) {
            mainActivity.applyTestRow();
        } else if (mainActivity.currentRow >= 5 && !mainActivity.hasFiveGroups()) {
            mainActivity.applyTestRow();
        } else {
            mainActivity.buildPortraitView();
        }
    }

    /**
     * 计算当前行需要正确的数量
     *
     */
    private void computeCorrectTarget() {
        // Pattern 0 needs 1 correct below row 10 and 4 from row 10 on the first attempt. After a
        // mistake it needs 1 for rows 0–2, 2 for rows 3–6, 3 for rows 7–9 and 4 from row 10.
        // Pattern 1 needs 1 or 2 on the first attempt. After a mistake it needs 1 for rows 0–2 and
        // 2 beyond while descending, and 1 once the test has moved back up. Other patterns leave
        // the previous value.
        if (pattern == 0) {
            if (isFirstAttempt) {
                if (currentRow < 10) {
                    needCorrectNum = 1;
                } else {
                    needCorrectNum = 4;
                }
            } else {
                if (currentRow == 0) {
                    needCorrectNum = 1;
                } else if (currentRow > 0 && currentRow < 3) {
                    needCorrectNum = 1;
                } else if (currentRow > 2 && currentRow < 7) {
                    needCorrectNum = 2;
                } else if (currentRow > 6 && currentRow < 10) {
                    needCorrectNum = 3;
                } else if (currentRow > 9) {
                    needCorrectNum = 4;
                }
            }
        } else if (pattern == 1) {
            if (isFirstAttempt) {
                if (currentRow < 10) {
                    needCorrectNum = 1;
                } else {
                    needCorrectNum = 2;
                }
            } else {

                if (isRowActive) {
                    if (currentRow < 3) {
                        needCorrectNum = 1;
                    } else {
                        needCorrectNum = 2;
                    }
                } else {
                    needCorrectNum = 1;
                }
            }
        }

        Log.e("execute", "needCorrectNum：" + needCorrectNum + "currentCorrectNum：" + 0);
    }

    //endregion

    //region socket发送

    /**
     * 发送包数据
     *
     * @param packet
     */
    private void sendPacket(Packet packet) {
        // Packets are dropped when no connection has been created.
        if (connection != null) connection.send(packet);
    }

    //endregion
}
