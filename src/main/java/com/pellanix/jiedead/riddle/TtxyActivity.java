/*
 * Shows riddles of the one category passed as the "fenlei" extra. The user can answer, skip,
 * reveal the answer or open a ranking screen, and each outcome is reported to a server. Every
 * network call runs on a new worker thread that fills shared fields (arr, ANSWER and the other
 * riddle strings, upok, upok1, rank, over) and then posts a numbered message to mHandler, which
 * updates the views on the main thread. miyustart loads a list and posts 4; the handler then calls
 * miyudo, which reads one entry and posts 5 to fill the screen and start the countdown. Answers
 * and skips post 1, 2 or 6, and 6 advances to the next riddle, so loading, answering and moving on
 * always pass through the handler in that order.
 */
package com.pellanix.jiedead.riddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The category drives almost every branch. "每日快猜" and "限时连猜" run a countdown and save through
 * their own endpoints, and "学生专猜" saves separately with no timer. Any other category uses the
 * general answer endpoint, and only "入门练猜" shows the reveal-answer button and the method text.
 */
public class TtxyActivity extends Activity {
	ImageButton back;
	private Button ttxyqr;
	private Button ttxtts;
	EditText ttxyda;

	/**
	 * Built on the main thread just before a worker thread starts and read by that thread, so it
	 * must be assigned before thread.start(). A later request overwrites it.
	 */
	String urlset;// 更改通过状况
	String resmes;
	TextView txttime;
	TextView ttyxmm;// 谜面
	TextView ttyxmiu;
	TextView ttyxmige;
	TextView txtmmzj;
	TextView txtmycf;
	TextView ttxybot;
	private Button btntop;

	/**
	 * Fields of the current riddle, copied from arr by miyudo's worker thread and shown by the
	 * handler on message 5.
	 */
	String ANSWER;
	String MYSTERY;
	String PUZZLEGRID;
	String PROMPT;
	String RIDDLE;
	String ID;
	String NOTE;
	String METHOD;
	TextView ttxytit;
	/**
	 * Result string from the correct-answer and hint requests. "0" means the request or its
	 * parsing failed or the server returned 0, and the handler reports that as a network error.
	 */
	String upok;
	/**
	 * Set to "0" before a riddle is read and to "1" if reading throws, for example when datanow is
	 * past the end of arr. Message 5 then shows the end-of-riddles dialog instead of the riddle,
	 * and onStop and onPause save only while it is "0".
	 */
	String over;
	String fenlei;
	String rank;

	/**
	 * Current page of riddles. dataall is its last valid index, so a 10-element array gives
	 * dataall 9, and datanow runs from 0 to 9 before the next page is requested.
	 */
	JSONArray arr;// 初始获取谜语列表数据源
	int dataall;
	int datanow;

	/**
	 * Page number sent as pstart. It is reset to 0 on each fresh load and incremented once the
	 * last riddle of a page has been passed.
	 */
	int datapage;// 页

	/**
	 * Set to "1" when the activity is paused or stopped mid-riddle, and back to "0" by skip and
	 * timeout actions. Message 6 advances only while it is "0", so a save made on leaving does not
	 * load a new riddle.
	 */
	String stop;// 暂停时的状态

	/**
	 * Countdown for the current riddle, replaced for each riddle in the timed categories and
	 * cancelled before answering or skipping. gttime mirrors its remaining milliseconds and is
	 * sent as gt with saves.
	 */
	private MyCount mc;// 计时器
	private MyCount mc30;
	long gttime = 0;
	/**
	 * Scratch value for adjusting the user's point total, which MainActivity.loginINTEGRALNUMBER
	 * holds as a string.
	 */
	int sint;

	HKDialogLoading mydialog;// 加载进度条

	/**
	 * Fling directions passed to doResult; both lead to the same skip action.
	 */
	final int RIGHT = 0;
	final int LEFT = 1;

	private GestureDetector gestureDetector;// 手势检测

	private GestureDetector.OnGestureListener onGestureListener = // 手势识别实例
	new GestureDetector.SimpleOnGestureListener() {
		// Only the sign of the horizontal distance counts, so any fling with a nonzero x skips the
		// riddle whatever its speed or vertical travel. A purely vertical fling does nothing but
		// is still consumed.
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float x = e2.getX() - e1.getX();
			float y = e2.getY() - e1.getY();

			if (x > 0) {
				doResult(RIGHT);
			} else if (x < 0) {
				doResult(LEFT);
			}
			return true;
		}
	};

	/**
	 * Runs on the main thread and is the only place worker results reach the views. Codes: 1
	 * correct-answer save, 2 wrong-answer save, 3 hint charge, 4 list loaded, 5 riddle read, 6
	 * save then move on. Each branch closes the loading dialog opened before its thread started.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Any result other than "0" or "-1" counts as a correct answer: two points are
				// added locally, so "12" becomes "14". The button then switches to next-question
				// mode, so the next tap advances instead of resubmitting.
				if (!upok.equals("0")) {
					if (upok.equals("-1")) {
						daanjiaodui("5");// 已答过
					} else {
						sint = Integer.parseInt(MainActivity.loginINTEGRALNUMBER);
						sint = sint + 2;
						MainActivity.loginINTEGRALNUMBER = String.valueOf(sint);
						daanjiaodui("1");// 答对
					}
					ttxyqr.setText("下一题");
				} else {
					daanjiaodui("-1");// 网络
				}
				;
				mydialog.dismiss();
			}
			if (msg.what == 2) {
				// For wrong answers the timed categories show daanjiaodui3's single next-question
				// dialog. The other categories show daanjiaodui's dialog, which also allows
				// another try.
				if (!upok1.equals("0")) {
					if (upok1.equals("-1")) {
						daanjiaodui("5");// 已答过
					} else if (fenlei.equals("每日快猜")) {
						daanjiaodui3("1");// 区分每日快猜，限时连猜的答案
					} else if (fenlei.equals("限时连猜")) {
						daanjiaodui3("1");// 区分每日快猜,限时连猜的答案

					} else {
						daanjiaodui("0");
					}
				} else {
					daanjiaodui("-1");// 网络
				}
				;
				mydialog.dismiss();
			}
			if (msg.what == 3) {
				// Hint charge: on success two points are taken off the local total to match the
				// server-side deduction. Nothing else on screen changes.
				if (!upok.equals("0")) {
					sint = Integer.parseInt(MainActivity.loginINTEGRALNUMBER);
					sint = sint - 2;
					MainActivity.loginINTEGRALNUMBER = String.valueOf(sint);
				} else {
					daanjiaodui("-1");// 网络
				}
				mydialog.dismiss();
			}
			if (msg.what == 4) {
				// miyustart has just replaced the list and reset datanow to 0, so this shows the
				// first riddle of the page.
				miyudo(datanow);
				mydialog.dismiss();
			}
			if (msg.what == 5) {
				try {
					// Fills every field, clears the input and restores the confirm label so the
					// button submits again. The old timer is cancelled before a new one starts,
					// because an uncancelled timer would still call onFinish and report a timeout
					// for the new riddle.
					if (over.equals("0")) {
						ttyxmm.setText(RIDDLE);
						ttyxmiu.setText(MYSTERY);
						ttyxmige.setText(PUZZLEGRID);
						txtmmzj.setText(NOTE);
						txtmycf.setText(METHOD);
						ttxyda.setText("");
						ttxyqr.setText("确认");
						ttxybot.setText("当前成绩排名超过本坛" + rank + "谜友");
						try {
							mc.cancel();
						} catch (Exception e) {
						}
						if (fenlei.equals("每日快猜")) {
							// Each quick-guess riddle gets 120000 ms, shown as 02:00 and counting
							// down once a second.
							mc = new MyCount(120000, 1000);
							mc.start();
						}
						if (fenlei.equals("限时连猜")) {
							try {
								mc.cancel();
							} catch (Exception e) {
							}
							// For the timed-chain category the limit comes from PROMPT, parsed as
							// a millisecond count, so PROMPT must hold a plain integer.
							mc = new MyCount(Integer.parseInt(PROMPT), 1000);
							mc.start();
						}
					} else {
						daanjiaodui("7");// 结束
					}
					mydialog.dismiss();
				} catch (Exception e) {
				}
			}
			if (msg.what == 6) {
				if (!upok1.equals("0")) {
					// Advance only when the save was not made on leaving the screen. At the end of
					// a page the next page is requested, and miyustart resets datanow.
					if (stop.equals("0")) {
						try {
							if (datanow < dataall) {
								miyudo(datanow + 1);
							} else {
								datapage++;
								miyustart(datapage);
							}
						} catch (Exception e) {
						}
					}

				} else {
					daanjiaodui("-1");// 网络
				}
				try {
					mydialog.dismiss();
				} catch (Exception e) {
				}

			}
		}

	};

	/**
	 * Result string from saves after wrong answers, skips, timeouts, revealed answers and leaving
	 * the screen. Messages 2 and 6 read it with the same "0" and "-1" meanings as upok.
	 */
	String upok1;

	/**
	 * Registers with SysApplication and pans the window rather than resizing it when the keyboard
	 * opens. It clears the pause flag before init picks the category and may start loading.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.ttxymain);
		stop = "0";
		gestureDetector = new GestureDetector(this, onGestureListener);
		init();

	}

	/**
	 * For categories other than quick-guess and beginner, the list is reloaded from page 0 every
	 * time the screen is shown. This is also the first load for "限时连猜" and "学生专猜", since init
	 * loads only the other two categories.
	 */
	protected void onResume() {
		try {
			if (!fenlei.equals("每日快猜") && !fenlei.equals("入门练猜")) {
				try {
					mc.cancel();
				} catch (Exception e) {
				}
				datapage = 0;
				miyustart(datapage);
			}
		} catch (Exception e) {
		}
		super.onResume();
	}

	/**
	 * Only for quick-guess with a riddle on screen: records the riddle as unanswered with the
	 * remaining time and sets stop, so message 6 does not load another riddle.
	 */
	protected void onStop() {// 活动停止时主要变量保存
		if ("0".equals(over)) {
			if (fenlei.equals("每日快猜")) {
				stop = "1";
				if (fenlei.equals("每日快猜")) {
					urlset = "http://" + MainActivity.mainurl + "/api/saveriddlekc.aspx?uid="
							+ MainActivity.loginuid + "&gt=" + gttime + "&rid=" + ID + "&res=0";
				}
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							String res = connServerForResult(urlset);
							JSONObject temp = new JSONObject(res);
							upok1 = temp.getString("result");
						} catch (Exception e) {
							e.printStackTrace();
						}
						Message message = new Message();
						message.what = 6;
						mHandler.sendMessage(message);
					}
				});
				thread.start();

			}
		}
		super.onStop();
	}

	/**
	 * The same save for the timed-chain category, done at pause. The timer is cancelled first so
	 * onFinish cannot fire while the screen is away.
	 */
	protected void onPause() {
		if ("0".equals(over)) {
			if (fenlei.equals("限时连猜")) {
				stop = "1";
				if (fenlei.equals("限时连猜")) {// 保存数据
					try {
						mc.cancel();
					} catch (Exception e) {
					}
					urlset = "http://" + MainActivity.mainurl + "/api/saveriddlelc.aspx?uid="
							+ MainActivity.loginuid + "&gt=" + gttime + "&rid=" + ID + "&res=0";
				}
				mydialog.show();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							String res = connServerForResult(urlset);
							JSONObject temp = new JSONObject(res);
							upok1 = temp.getString("result");
						} catch (Exception e) {
							e.printStackTrace();
						}
						Message message = new Message();
						message.what = 6;
						mHandler.sendMessage(message);
					}
				});
				thread.start();

			}
		}
		super.onPause();
	}

	/**
	 * Hands every touch that reaches the activity to the detector, so a fling can skip the riddle.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);

	}

	/**
	 * Skips the current riddle. Timed categories record a failed attempt through daanjiaodui3 and
	 * move on after message 6; other categories move to the next riddle without any save.
	 */
	public void doResult(int action) {
		switch (action) {
		case RIGHT:
			try {
				mc.cancel();
			} catch (Exception e) {
			}
			
			if (fenlei.equals("每日快猜")) {
				daanjiaodui3("99");
			} else if (fenlei.equals("限时连猜")) {
				daanjiaodui3("98");
			} else {
				// datanow < dataall means another riddle remains on this page; otherwise the next
				// page is fetched.
				if (datanow < dataall) {
					miyudo(datanow + 1);
				} else {
					datapage++;
					miyustart(datapage);
				}
			}
		
			break;
		case LEFT:
			try {
				mc.cancel();
			} catch (Exception e) {
			}
			if (fenlei.equals("每日快猜")) {
				daanjiaodui3("99");
			} else if (fenlei.equals("限时连猜")) {
				daanjiaodui3("98");
			} else {
				if (datanow < dataall) {
					miyudo(datanow + 1);
				} else {
					datapage++;
					miyustart(datapage);
				}
			}
			break;
		}

	}

	/**
	 * Binds the views, reads the category and sets which controls are visible. Only beginner and
	 * quick-guess start a load here; the other categories rely on onResume, which runs after
	 * onCreate.
	 */
	public void init() {
		mydialog = new HKDialogLoading(this, R.style.HKDialog);
		back = (ImageButton) findViewById(R.id.ttxyback);
		ttxtts = (Button) findViewById(R.id.btnts);
		ttxyqr = (Button) findViewById(R.id.btntj);
		ttxyda = (EditText) findViewById(R.id.edtda);
		ttyxmm = (TextView) findViewById(R.id.ttxymm);
		ttxybot = (TextView) findViewById(R.id.ttxybottom);
		ttyxmiu = (TextView) findViewById(R.id.ttxymiu);
		ttyxmige = (TextView) findViewById(R.id.ttxymige);
		ttxytit = (TextView) findViewById(R.id.ttxytit);
		txttime = (TextView) findViewById(R.id.txttime);
		txtmmzj = (TextView) findViewById(R.id.txtmmzj);
		txtmycf = (TextView) findViewById(R.id.txtmycf);
		btntop = (Button) findViewById(R.id.btntop10);
		fenlei = getIntent().getStringExtra("fenlei");// 谜语类别
		ttxytit.setText(fenlei);// 标题
		txttime.setVisibility(View.INVISIBLE);
		txtmycf.setVisibility(View.INVISIBLE);
		ttxtts.setVisibility(View.INVISIBLE);
		btntop.setVisibility(View.INVISIBLE);
		if (fenlei.equals("入门练猜")) {
			txtmycf.setVisibility(View.VISIBLE);
			ttxtts.setVisibility(View.VISIBLE);
			datapage = 0;
			miyustart(datapage);// 加载谜语
		}
		if (fenlei.equals("限时连猜")) {
			txttime.setText(" ");
			txttime.setVisibility(View.VISIBLE);
			btntop.setVisibility(View.VISIBLE);
			ttxybot.setVisibility(View.INVISIBLE);
		}
		if (fenlei.equals("学生专猜")) {
			btntop.setVisibility(View.VISIBLE);
			ttxybot.setVisibility(View.INVISIBLE);
		}
		if (fenlei.equals("每日快猜")) {
			txttime.setText(" ");
			txttime.setVisibility(View.VISIBLE);
			btntop.setVisibility(View.VISIBLE);
			ttxybot.setVisibility(View.INVISIBLE);
			datapage = 0;
			miyustart(datapage);// 加载谜语
		}
		// The ranking button is shown only for the three ranked categories and opens the matching
		// ranking screen.
		btntop.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (fenlei.equals("每日快猜")) {
					Intent intent = new Intent(TtxyActivity.this, KctopActivity.class);
					startActivity(intent);
				}
				if (fenlei.equals("限时连猜")) {
					Intent intent = new Intent(TtxyActivity.this, LctopActivity.class);
					startActivity(intent);
				}
				if (fenlei.equals("学生专猜")) {
					Intent intent = new Intent(TtxyActivity.this, XstopActivity.class);
					startActivity(intent);
				}
			}
		});
		txtmycf.setOnClickListener(new OnClickListener() {// 猜法

			public void onClick(View v) {
				// Opens the method screen with the shown method text as its title and the fixed
				// cid "-99".
				if (!txtmycf.getText().equals("")) {
					Intent intent = new Intent(TtxyActivity.this, DmgsconActivity.class);
					intent.putExtra("cid", "-99");
					intent.putExtra("title", txtmycf.getText().toString());
					startActivity(intent);
				}
			}
		});

		back.setOnClickListener(new OnClickListener() {// 返回

			public void onClick(View v) {
				finish();
			}
		});

		// The button's label decides its role: "确认" submits the typed answer, and any other label
		// (it is set to "下一题" after an answer is saved) moves to the next riddle.
		ttxyqr.setOnClickListener(new OnClickListener() { // 提交答案

			public void onClick(View v) {
				// Sent as unid with general-category saves; "1" is used when loginuuid is "0".
				String unnid = "1";
                if (!MainActivity.loginuuid.equals("0")) {
                    unnid = MainActivity.loginuuid;
                }
				if (ttxyqr.getText().toString().equals("确认")) {
					// Empty input only shows a prompt, and returning before the cancel keeps the
					// countdown running.
					if (ttxyda.getText().toString().equals("")) {
						daanjiaodui("2");// 请填写答案，倒计时继续
						return;
					}
					try {
						mc.cancel();
					} catch (Exception e) {
					}
					// Exact, case-sensitive match against the trimmed ANSWER, so spaces the user
					// types around the answer make it wrong.
					if (ttxyda.getText().toString().equals(ANSWER)) {
						if (fenlei.equals("每日快猜")) {
							urlset = "http://" + MainActivity.mainurl + "/api/saveriddlekc.aspx?uid="
									+ MainActivity.loginuid + "&gt=" + gttime + "&rid=" + ID
									+ "&res=1";
							mc.cancel();
						} else if (fenlei.equals("限时连猜")) {
							urlset = "http://" + MainActivity.mainurl + "/api/saveriddlelc.aspx?uid="
									+ MainActivity.loginuid + "&gt=" + gttime + "&res=1";
							// lcgo is set to 1 after both right and wrong answers in this
							// category.
							MainActivity.lcgo = 1;// 答对置1
						} else if (fenlei.equals("学生专猜")) {
							urlset = "http://" + MainActivity.mainurl + "/api/saveriddlexs.aspx?uid="
									+ MainActivity.loginuid + "&res=1" + "&rid=" + ID;
						} else {
							urlset = "http://" + MainActivity.mainurl + "/api/savaanswer.aspx?uid="
									+ MainActivity.loginuid + "&tag=" + "0" + "&rid=" + ID + "&res=1"
									+ "&unid=" + unnid;
						}
						mydialog.show();
						// A failed request returns an empty string, which fails JSON parsing and
						// stores "0"; message 1 then reports a network error.
						Thread thread = new Thread(new Runnable() {
							public void run() {
								try {
									String res = connServerForResult(urlset);
									JSONObject temp = new JSONObject(res);
									upok = temp.getString("result");
								} catch (JSONException e) {
									e.printStackTrace();
									upok = "0";
								}
								Message message = new Message();
								message.what = 1;
								mHandler.sendMessage(message);
							}
						});
						thread.start();

					} else {
						if (fenlei.equals("每日快猜")) {
							urlset = "http://" + MainActivity.mainurl + "/api/saveriddlekc.aspx?uid="
									+ MainActivity.loginuid + "&gt=" + gttime + "&rid=" + ID
									+ "&res=0";
						} else if (fenlei.equals("限时连猜")) {
							urlset = "http://" + MainActivity.mainurl + "/api/saveriddlelc.aspx?uid="
									+ MainActivity.loginuid + "&gt=" + gttime + "&res=0";
							MainActivity.lcgo = 1;
						} else if (fenlei.equals("学生专猜")) {
							urlset = "http://" + MainActivity.mainurl + "/api/saveriddlexs.aspx?uid="
									+ MainActivity.loginuid + "&res=0" + "&rid=" + ID;
						} else  {
							urlset = "http://" + MainActivity.mainurl + "/api/savaanswer.aspx?uid="
									+ MainActivity.loginuid + "&tag=" + "0" + "&rid=" + ID + "&res=0"
									+ "&unid=" + unnid;
						} 
						mydialog.show();
						// The wrong-answer result goes to upok1 and message 2, so right and wrong
						// answers take separate handler branches.
						Thread thread = new Thread(new Runnable() {
							public void run() {
								try {
									String res = connServerForResult(urlset);
									JSONObject temp = new JSONObject(res);
									upok1 = temp.getString("result");
								} catch (JSONException e) {
									e.printStackTrace();
									upok1 = "0";
								}
								Message message = new Message();
								message.what = 2;
								mHandler.sendMessage(message);
							}
						});
						thread.start();
					}
				} else {
					// Next-question mode makes no save here, because the result was saved when the
					// answer was submitted.
					if (datanow < dataall) {
						miyudo(datanow + 1);
					} else {
						datapage++;
						miyustart(datapage);
					}
				}
			}
		});
		// Reveal-answer button, visible only for the beginner category. It asks for confirmation
		// before daanjiaodui2 shows the answer.
		ttxtts.setOnClickListener(new OnClickListener() { // 查看答案

			public void onClick(View v) {
				daanjiaodui("6");
			}
		});
	}

	/**
	 * Shows ANSWER. When next is tapped it records res=2 for this riddle on the general endpoint,
	 * and message 6 then loads the next riddle if stop is "0".
	 */
	public void daanjiaodui2() {
		new AlertDialog.Builder(this).setTitle("正确答案：" + ANSWER).setIcon(R.drawable.dui)
				.setPositiveButton("下一题", new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String unnid = "1";
	                    if (!MainActivity.loginuuid.equals("0")) {
	                        unnid = MainActivity.loginuuid;
	                    }
						urlset = "http://" + MainActivity.mainurl + "/api/savaanswer.aspx?uid="
								+ MainActivity.loginuid + "&tag=" + "0" + "&rid=" + ID + "&res=2"
								+ "&unid=" + unnid;
						mydialog.show();
						Thread thread = new Thread(new Runnable() {
							public void run() {
								try {
									String res = connServerForResult(urlset);
									JSONObject temp = new JSONObject(res);
									upok1 = temp.getString("result");
								} catch (JSONException e) {
									e.printStackTrace();
									upok1 = "0";
								}
								Message message = new Message();
								message.what = 6;
								mHandler.sendMessage(message);
							}
						});
						thread.start();
					}
				}).show();
	}

	/**
	 * Outcome dialogs and saves for the timed categories, chosen by code: "0" quick-guess timeout,
	 * "1" wrong answer, "2" chain timeout that ends the session, "99" quick-guess skip, "98" chain
	 * skip. Unknown codes do nothing.
	 */
	public void daanjiaodui3(String re) {
		if (re.equals("0")) {
			try {
				new AlertDialog.Builder(this).setTitle("对不起，猜谜时间已到！").setIcon(R.drawable.cuo)
						.setPositiveButton("下一题", new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// The timeout save sends gt as 0 rather than the remaining time,
								// and stop is cleared so message 6 advances.
								stop = "0";
								urlset = "http://" + MainActivity.mainurl + "/api/saveriddlekc.aspx?uid="
										+ MainActivity.loginuid + "&gt=" + "0" + "&rid=" + ID
										+ "&res=0";// 超时
								mydialog.show();
								Thread thread = new Thread(new Runnable() {
									public void run() {
										try {
											String res = connServerForResult(urlset);
											JSONObject temp = new JSONObject(res);
											upok1 = temp.getString("result");
										} catch (JSONException e) {
											e.printStackTrace();
											upok1 = "0";
										}
										Message message = new Message();
										message.what = 6;
										mHandler.sendMessage(message);
									}
								});
								thread.start();
							}
						}).show();
			} catch (Exception e) {
			}
		}
		if (re.equals("1")) {
			new AlertDialog.Builder(this).setTitle("可惜差一点，加油！").setIcon(R.drawable.cuo)
					.setPositiveButton("下一题", new android.content.DialogInterface.OnClickListener() {

						// Moves on directly without another save, since message 2 came after the
						// wrong answer was already saved.
						public void onClick(DialogInterface dialog, int which) {
							if (datanow < dataall) {
								miyudo(datanow + 1);
							} else {
								datapage++;
								miyustart(datapage);
							}
						}
					}).show();
		}
		if (re.equals("2")) {
			try {
				// Unlike the other codes, this save does not start a worker thread. Afterwards the
				// only button finishes the activity, so running out of chain time ends the
				// session.
				mc.cancel();
				urlset = "http://" + MainActivity.mainurl + "/api/saveriddlelc.aspx?uid="
						+ MainActivity.loginuid + "&gt=" + gttime + "&rid=" + ID + "&res=99";
				String res = connServerForResult(urlset);
				JSONObject temp = new JSONObject(res);
				upok1 = temp.getString("result");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				new AlertDialog.Builder(this).setTitle("对不起，猜谜时间已到！").setIcon(R.drawable.cuo)
						.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								TtxyActivity.this.finish();
							}
						}).show();
			} catch (Exception e) {
			}
		}
		if (re.equals("99")) {// 每日快猜跳过本题
			// Clearing stop lets message 6 load the next riddle once the save returns.
			stop = "0";
			urlset = "http://" + MainActivity.mainurl + "/api/saveriddlekc.aspx?uid="
					+ MainActivity.loginuid + "&gt=" + gttime + "&rid=" + ID + "&res=0";
			mydialog.show();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						String res = connServerForResult(urlset);
						JSONObject temp = new JSONObject(res);
						upok1 = temp.getString("result");
					} catch (JSONException e) {
						e.printStackTrace();
						upok1 = "0";
					}
					Message message = new Message();
					message.what = 6;
					mHandler.sendMessage(message);
				}
			});
			thread.start();
		}
		if (re.equals("98")) {// 限时连猜跳过本题
			// Clearing stop lets message 6 load the next riddle once the save returns.
			stop = "0";
			urlset = "http://" + MainActivity.mainurl + "/api/saveriddlelc.aspx?uid="
					+ MainActivity.loginuid + "&gt=" + gttime + "&rid=" + ID
					+ "&res=0";
			mydialog.show();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						String res = connServerForResult(urlset);
						JSONObject temp = new JSONObject(res);
						upok1 = temp.getString("result");
					} catch (Exception e) {
						e.printStackTrace();
						upok1 = "0";
					}
					Message message = new Message();
					message.what = 6;
					mHandler.sendMessage(message);
				}
			});
			thread.start();
		}
	}

	/**
	 * General dialogs keyed by a code string, including "0" wrong with retry, "1" correct, "3"
	 * hint charge, "5" already answered, "6" reveal confirmation and "7" no more riddles. Codes
	 * not handled here show nothing.
	 */
	public void daanjiaodui(String re) {
		if (re.equals("0")) {
			new AlertDialog.Builder(this).setTitle("可惜差一点，加油！").setIcon(R.drawable.cuo)
					.setPositiveButton("再猜猜", new android.content.DialogInterface.OnClickListener() {

						// Only closes the dialog, leaving the riddle and the typed text in place
						// so the user can try again.
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setNegativeButton("下一题", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (datanow < dataall) {
								miyudo(datanow + 1);
							} else {
								datapage++;
								miyustart(datapage);
							}
						}
					}).show();
		}
		if (re.equals("1")) {
			new AlertDialog.Builder(this).setTitle("恭喜你，答对了！+2").setIcon(R.drawable.dui)
					.setNegativeButton("下一题", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (datanow < dataall) {
								miyudo(datanow + 1);
							} else {
								datapage++;
								miyustart(datapage);
							}
						}
					}).show();
		}
		if (re.equals("2")) {
			new AlertDialog.Builder(this).setTitle("请输入答案").setIcon(android.R.drawable.ic_dialog_info).show();
		}
		if (re.equals("3")) {
			new AlertDialog.Builder(this).setTitle("获取提示将扣除2点积分，是否继续？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							List<String> listP = new ArrayList<String>();
							for (int i = 0; i < 24; i++) {
								listP.add(PROMPT.substring(i, i + 1));
							}
								mydialog.show();
								// The charge request uses tag 3; message 3 then lowers the local
								// point total by two.
								Thread thread = new Thread(new Runnable() {
									public void run() {
										try {
											String res = connServerForResult("http://" + MainActivity.mainurl
													+ "/api/integralnumber.aspx?uid="
													+ MainActivity.loginuid + "&tag=" + 3);
											JSONObject temp = new JSONObject(res);
											upok = temp.getString("result");
										} catch (JSONException e) {
											e.printStackTrace();
											upok = "0";
										}
										Message message = new Message();
										message.what = 3;
										mHandler.sendMessage(message);
									}
								});
								thread.start();

						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
		if (re.equals("4")) {
			new AlertDialog.Builder(this).setTitle("您的积分不足").setIcon(android.R.drawable.ic_dialog_info).show();
		}
		if (re.equals("-1")) {
			new AlertDialog.Builder(this).setTitle("网络异常，请联系管理员").setIcon(R.drawable.err).show();
		}
		if (re.equals("5")) {
			new AlertDialog.Builder(this).setTitle("这题您已经答过了！").setIcon(android.R.drawable.ic_dialog_info).show();
			// With the label switched, the next tap on the button advances instead of
			// resubmitting.
			ttxyqr.setText("下一题");
		}
		if (re.equals("6")) {
			new AlertDialog.Builder(this)
			.setTitle("您确定要直接查看答案吗？")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
						daanjiaodui2();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					

				}
			}).show();
		}
		if (re.equals("7")) {
			String txt = "没有谜语了！";
			// The two timed categories tell the user to come back tomorrow; all others get the
			// plain message.
			if (fenlei.equals("限时连猜")) {
				txt = "今日活动结束，请明天再来";
			}
			if (fenlei.equals("每日快猜")) {
				txt = "没有谜语了，请明天再来";
			}
			new AlertDialog.Builder(this).setTitle(txt)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
		if (re.equals("-99")) {
			new AlertDialog.Builder(this).setTitle("您今日的挑战已结束，请明天再来！")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
	}

	/**
	 * Quick-guess fetches its own list for the user and ignores pg. Other categories request page
	 * pg of the category name, URL-encoded as UTF-8 so the Chinese text survives the query string.
	 * Message 4 is sent even when parsing fails, leaving arr and datanow as they were.
	 */
	public void miyustart(int pg) {// 加载谜语列表

			try {
				if (fenlei.equals("每日快猜")) {
					resmes = "http://" + MainActivity.mainurl + "/api/getriddlekc.aspx?uid="
							+ MainActivity.loginuid;
				} else {
					resmes = "http://" + MainActivity.mainurl + "/api/Riddle.aspx?tag=" + "0"
							+ "&pstart=" + pg + "&name="
							+ URLEncoder.encode(fenlei, "UTF-8") + "&uid="
							+ MainActivity.loginuid;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mydialog.show();
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						String res = connServerForResult(resmes);
						arr = new JSONArray(res);
						// Length minus one makes dataall the last index. An empty array gives -1,
						// so miyudo(0) throws and message 5 shows the end-of-riddles dialog.
						dataall = arr.length() - 1;
						datanow = 0;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Message message = new Message();
					message.what = 4;
					mHandler.sendMessage(message);
				}
			});
			thread.start();

	}

	/**
	 * datanow is set before the thread starts, so the worker reads the intended entry of arr.
	 */
	public void miyudo(int num) {// 显示当前谜语
		datanow = num;// 源对应位置目前位置

		mydialog.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					over = "0";
					JSONObject temp = (JSONObject) arr.get(datanow);
					ANSWER = temp.getString("ANSWER").trim();
					MYSTERY = temp.getString("MYSTERY").trim();
					PUZZLEGRID = temp.getString("PUZZLEGRID").trim();
					// A value of "0" in PUZZLEGRID, NOTE or METHOD means the field is absent and
					// is shown blank. Other NOTE and METHOD values gain a label prefix and keep
					// their untrimmed text.
					if (PUZZLEGRID.equals("0")) {
						PUZZLEGRID = "";
					}
					PROMPT = temp.getString("PROMPT");
					RIDDLE = temp.getString("RIDDLE");
					ID = temp.getString("ID");// id
					NOTE = temp.getString("NOTE").trim(); // 谜后注解
					if (NOTE.equals("0")) {
						NOTE = "";
					} else {
						NOTE = "谜面注解：" + temp.getString("NOTE");
					}
					METHOD = temp.getString("METHOD").trim();// 此谜猜法
					if (METHOD.equals("0")) {
						METHOD = "";
					} else {
						METHOD = "此谜猜法：" + temp.getString("METHOD");
					}
					PROMPT = temp.getString("PROMPT");
					// The ranking request sits inside the same try, so a failure here also sets
					// over to "1", and message 5 shows the end-of-riddles dialog.
					String res = connServerForResult("http://" + MainActivity.mainurl
							+ "/api/getranking.aspx?uid=" + MainActivity.loginuid);
					JSONObject ranking = new JSONObject(res);
					rank = ranking.getString("result");// 超出本坛人数
				} catch (Exception e) {
					e.printStackTrace();
					over = "1";// 没有谜语了
				}
				Message message = new Message();
				message.what = 5;
				mHandler.sendMessage(message);
			}
		});
		thread.start();
	}

	/**
	 * Blocking GET with a new client on each call. It returns the body only for status 200 and an
	 * empty string for any other status or exception, and callers' JSON parsing then rejects that
	 * empty string.
	 */
	private String connServerForResult(String url) {
		HttpGet httpRequest = new HttpGet(url);
		String strResult = "";
		HttpResponse httpResponse = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			}
			// Releases the client's connections after each request, since the client is not
			// reused.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}

	/**
	 * Countdown shown in txttime. Its callbacks run on the thread that created it, here the main
	 * thread, so they can update views directly.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * A chain timeout ends the session through code "2"; other categories get the quick-guess
		 * timeout dialog.
		 */
		public void onFinish() {
			txttime.setText("时间到");
			if (fenlei.equals("限时连猜")) {
				daanjiaodui3("2");
			} else {
				daanjiaodui3("0");
			}
		}

		/**
		 * Formats the remaining time as two-digit mm:ss: 125000 ms gives 2 minutes and 5 seconds,
		 * shown as 02:05. Above 99 minutes the minutes take three digits.
		 */
		public void onTick(long millisUntilFinished) {
			String mm;
			String ss;
			mm = String.valueOf(millisUntilFinished / 1000 / 60);
			ss = String.valueOf(millisUntilFinished / 1000 % 60);
			if (mm.length() == 1) {
				mm = "0" + mm;
			}
			if (ss.length() == 1) {
				ss = "0" + ss;
			}
			txttime.setText(mm + ":" + ss);
			// Kept so saves made on submit, skip or leaving can send the time left. For the chain
			// category it is also published to MainActivity.lctime.
			gttime = millisUntilFinished;
			if (fenlei.equals("限时连猜")) {
				MainActivity.lctime = gttime;// 限时连猜剩余时间
			}
		}
	}
}
