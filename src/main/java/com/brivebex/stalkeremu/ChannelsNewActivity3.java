package com.brivebex.stalkeremu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brivebex.stalkeremu.Adapters.ChannelCustomArrayAdapter;
import com.brivebex.stalkeremu.Adapters.CustomeFavoriteAdapter;
import com.brivebex.stalkeremu.Config.Constants;
import com.brivebex.stalkeremu.Database.FavouriteDB;
import com.brivebex.stalkeremu.Models.Category;
import com.brivebex.stalkeremu.Models.Channel;
import com.brivebex.stalkeremu.Models.ChannelEPG;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class ChannelsNewActivity3 extends Activity
{

	static boolean isConnecting = false;
	static boolean isConnectRead = false;
	static boolean destroying = false;

	ChannelAdapter adapter;
	ListView catsList;
	ListView chanList;
	static FavouriteDB fav;
	RelativeLayout coloredButtonLayout;
	int videoWidth, videoHeight;
	boolean sizeKnown;
	Channel selectedChannel;
	Vector<Channel> currentChannels = new Vector<Channel>();
	int playingChannelIndex = -1;
	CustomeFavoriteAdapter customeFavoriteAdapter;

	Category currentCategory;
	long lastShowing;
	Category lastCat;
	int lastIdx;
	ListView shortEPG;
	ArrayAdapter<String> epgAdapter;
	IjkVideoView videoView;
	protected boolean isFullscreen;
	boolean playInFullscreen, gettingChannelList;
	TextView currentChannelText;
	LinearLayout channelInfo;
	ImageView channelFullLogo;
	TextView channelFullText;
	TextView channelFullProgram;
	TextView channelFullNumber;
	String selectedChannelId;
	final String TAG = "StalkerProtocol";
	static final String CURRENT_CHANNEL = "currentChannelObj";
	private boolean goTofullScreenByKeyPad = false;
	static ChannelsNewActivity3 currentInstance;
	String selectedChannelName = "";
	boolean onLongClick = false;
	boolean favoriteClicked = false;
	int urlRetry = 1, channelsRetry = 1, channelsRetry1 = 1;
	boolean dismissChannelInfoLayout = false, isErrorOccured;
	Runnable channelInfoTimer = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// The overlay hides after 5 seconds with no refresh of lastShowing. Until then the
				// timer checks once a second. Setting dismissChannelInfoLayout stops a stray timer
				// from rescheduling itself.
				if (SystemClock.uptimeMillis() - lastShowing > 5000)
				{
					dismissChannelInfoLayout = true;
					if (channelInfo != null)
						channelInfo.setVisibility(View.GONE);
				}
				else
				{
					if (dismissChannelInfoLayout)
					{
						return;
					}
					else
					{
						new Handler().postDelayed(channelInfoTimer, 1000);
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	String searchedMovie = null;
	String abcMovie = null;
	Category movieSearchList = new Category();
	static int displayHeight;
	static int displayWidth;
	RelativeLayout mainBackLayout;
	Runnable timerNumber = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Refreshes the playing channel's guide once it is older than 5 minutes.
				// Rescheduling stops after onDestroy sets destroying.
				if (playingChannel != null && playingChannel.epg != null &&
						(System.currentTimeMillis() - playingChannel.epg.getCreated().getTime()) > 5 * 60 * 1000)
				{
					new Thread(new FetchShortEpgRunnable(ChannelsNewActivity3.this, "" + playingChannel.channelId(), playingChannel)).start();
				}
				if (!destroying)
					new Handler().postDelayed(timerNumber, 1000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	AlertDialog errorDialog = null;


	@SuppressLint({"NewApi", "CheckResult"})
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_channels_new3);

		try
		{
			mainBackLayout = findViewById(R.id.top_relative_layout);

			Glide.with(this).load(R.drawable.test1).into(new CustomTarget<Drawable>()
			{
				@Override
				public void onLoadCleared(@Nullable Drawable placeholder)
				{

				}

				@Override
				public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition)
				{
					mainBackLayout.setBackground(resource);
				}

				@Override
				public void onLoadStarted(@Nullable Drawable placeholder)
				{
					mainBackLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));
				}

				@Override
				public void onLoadFailed(@Nullable Drawable errorDrawable)
				{
					mainBackLayout.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));
				}
			});
		}
		catch (Exception e)
		{
			mainBackLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
			e.printStackTrace();
		}

		HomeActivity.hideActionBar(ChannelsNewActivity3.this);

		goTofullScreenByKeyPad = false;
		clickedChannelIndex = 0;

		if (fav == null)
			fav = new FavouriteDB(ChannelsNewActivity3.this);
		favoriteClicked = false;


		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.d(TAG, "metrics density: " + metrics.density);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		displayHeight = wm.getDefaultDisplay().getHeight();
		Log.d(TAG, "Height: " + displayHeight);

		// Snaps display sizes that are close to 1080p or 720p onto the exact values. A height of
		// 1200 becomes 1080 and a width of 1300 becomes 1280.
		if (displayHeight > 1000 && displayHeight < 1400)
			displayHeight = 1080;
		else if (displayHeight > 650 && displayHeight < 800)
			displayHeight = 720;
		displayWidth = wm.getDefaultDisplay().getWidth();
		Log.d(TAG, "Width: " + displayWidth);

		if (displayWidth > 1850 && displayWidth < 2000)
			displayWidth = 1920;
		else if (displayWidth > 1200 && displayWidth < 1350)
			displayWidth = 1280;

		new Handler().postDelayed(timerNumber, 1000);

		videoView = findViewById(R.id.video_window);
		catsList = findViewById(R.id.cat_list);
		chanList = findViewById(R.id.chan_list);
		shortEPG = findViewById(R.id.short_epg);
		epgAdapter = new ArrayAdapter<String>(this, R.layout.text_item1);
		shortEPG.setAdapter(epgAdapter);
		shortEPG.setFocusable(false);
		currentChannelText = findViewById(R.id.viewing_channel_text);
		channelInfo = findViewById(R.id.channel_info_layout);
		channelFullLogo = findViewById(R.id.channel_full_logo);
		channelFullText = findViewById(R.id.channel_full_name);
		channelFullProgram = findViewById(R.id.channel_full_program);
		channelFullNumber = findViewById(R.id.channel_full_number);
		coloredButtonLayout = findViewById(R.id.app_bottom_layout);

		videoView.clearFocus();
		videoView.setFocusable(false);
		videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(IMediaPlayer iMediaPlayer)
			{
				iMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener()
				{
					@Override
					public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra)
					{
						switch (what)
						{
							case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
							case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
							case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// Playback resumed, so the pending 20-second stall
										// reconnect is cancelled.
										reconnectHandler.removeCallbacks(replayRunnable);
									}
								});
								break;

							case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// If buffering lasts 20 seconds with no end event, the
										// current channel is replayed.
										reconnectHandler.postDelayed(replayRunnable, 20000);
									}
								});
								break;
						}
						Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
						return false;
					}
				});
			}
		});


		videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra)
			{
				isErrorOccured = true;
				// Errors retry after 4 seconds. isErrorOccured keeps the completion callback that
				// follows an error from queueing a second, faster replay.
				reconnectHandler.postDelayed(replayRunnable, 4000);

				if (channelInfo.getVisibility() == View.GONE)
				{
					channelInfo.setVisibility(View.VISIBLE);

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							channelInfo.setVisibility(View.GONE);
						}
					}, 2000);
				}

				Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								HomeActivity.hideActionBar(ChannelsNewActivity3.this);
							}
						}, 3000);
					}
				});
				return false;
			}
		});
		videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(IMediaPlayer iMediaPlayer)
			{
				Log.d("CHANNEL", "\n\n========= onCompletion " + isErrorOccured);
				if (!isErrorOccured)
				{
					// A stream that ends with no error is restarted after 200 ms, since live
					// channels are not expected to finish.
					reconnectHandler.postDelayed(replayRunnable, 200);
				}
			}
		});


		// Shared static channel and category stores are cleared so data from an earlier server or
		// session does not mix with this load.
		ChannelManager.channelList.clear();
		ChannelManager.categories.clear();
		Category.clear();
		Channel.clear();
		ChannelManager.censoredMap.clear();

		catsList = findViewById(R.id.cat_list);
		chanList = findViewById(R.id.chan_list);

		catsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{


			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				// Ignores clicks until the genre list has arrived and the real adapter is in
				// place.
				if (catsListEmpty)
					return;

				if (ChannelsNewActivity3.this.isFullscreen) return;
				Category cat;
				try
				{
					currentChannels.clear();
					// Row 0 is the first category and row 1 is the Favourites entry. Rows from 2
					// up map to category i - 1, because the Favourites row shifts the category
					// indexes by one.
					if (i == 0)
					{
						favoriteClicked = false;
						cat = ChannelManager.getCategories().get(i);
						if (adapter == null)
						{
							adapter = new ChannelAdapter(ChannelsNewActivity3.this);
						}
						adapter.setCategory(cat);
						if (cat.getId().equalsIgnoreCase("*"))
						{
							if (cat != null && ChannelManager.getChannelList().size() > 0)
								currentChannels.addAll(ChannelManager.getChannelList());
						}
						else
						{
							if (cat != null && cat.getChannels().size() > 0)
								currentChannels.addAll(cat.getChannels());
						}
						if (cat.getId().equalsIgnoreCase("*"))
						{
							// Fetches the first page only when fewer than one page's worth of
							// channels is loaded.
							if (ChannelManager.getChannelList().size() < cat.getMaxPageItems())
								downloadChannelList(cat, 0, 1);
						}
						else
						{
							if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems())
							{
								downloadChannelList(cat, 0, 1);
							}
						}

						adapter.notifyDataSetChanged();
						chanList.setAdapter(adapter);
					}
					else if (i == 1)
					{
						try
						{
							favoriteClicked = true;
							chanList.setAdapter(null);
							new getAllFavChannelsTask().execute();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}
					else
					{
						favoriteClicked = false;
						cat = ChannelManager.getCategories().get(i - 1);
						if (cat.getCensored() == 0)
						{
							if (adapter == null)
							{
								adapter = new ChannelAdapter(ChannelsNewActivity3.this);
							}
							adapter.setCategory(cat);
							if (cat.getId().equalsIgnoreCase("*"))
							{
								if (cat != null && ChannelManager.getChannelList().size() > 0)
									currentChannels.addAll(ChannelManager.getChannelList());
							}
							else
							{
								if (cat != null && cat.getChannels().size() > 0)
									currentChannels.addAll(cat.getChannels());
							}
							if (cat.getId().equalsIgnoreCase("*"))
							{
								if (ChannelManager.getChannelList().size() < cat.getMaxPageItems())
									downloadChannelList(cat, 0, 1);
							}
							else
							{
								if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems())
								{
									downloadChannelList(cat, 0, 1);
								}
							}

							adapter.notifyDataSetChanged();
							chanList.setAdapter(adapter);
						}
						else
						{
							// A censored category opens only after the parent PIN is entered in
							// showLockDialog.
							showLockDialog(cat);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});


		chanList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l)
			{
				try
				{
					if (ChannelsNewActivity3.this.isFullscreen)
					{
						ChannelsNewActivity3.this.exitFullscreen();
						return;
					}
					if (onLongClick)
						return;

					Channel ch = currentChannels.get(i);
					playingChannelIndex = i;

					// A click on the channel already playing is matched by number and name
					// containment (for short names) or by exact name ignoring case. It goes to
					// fullscreen, or resumes playback, and does not retune.
					if (
							ch != null && playingChannel != null &&
									(
											(  // for short name
													playingChannel.channelNumber() != null && playingChannel.channelNumber().equalsIgnoreCase(ch.channelNumber()) && playingChannel.channelName().toLowerCase().contains(ch.channelName().toLowerCase())
											) || (
													playingChannel.channelName().equalsIgnoreCase(ch.channelName())
											)
									)
							)
					{
						if (videoView.isPlaying())
							ChannelsNewActivity3.this.enterFullscreen();
						else
							videoView.start();
						return;
					}

					// A censored channel plays only after the parent PIN is entered in
					// showChannelLockDialog.
					if (ch.isCensored())
					{
						clickedChannelIndex = i;
						showChannelLockDialog();
						return;
					}

					Log.d("Player", "ijkVideoView Starts ");

					Channel channel = currentChannels.get(i);
					playChannel(channel);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		videoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!ChannelsNewActivity3.this.isFullscreen)
					ChannelsNewActivity3.this.enterFullscreen();
				else
					ChannelsNewActivity3.this.exitFullscreen();
			}
		});


		chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Set while the favourites dialog is open so a click does not start playback
				// underneath it.
				onLongClick = true;
				Channel ch = currentChannels.get(position);
				if (ch.isCensored())
				{
					onLongClick = false;
					Toast.makeText(ChannelsNewActivity3.this, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
					return false;
				}
				selectedChannelName = ch.channelName();
				selectedChannelId = String.valueOf(ch.channelId());
				Log.d(TAG, "onItemLongClick: " + ch.channelId());

				final AlertDialog alertDialog = new AlertDialog.Builder(ChannelsNewActivity3.this, R.style.AlertDialogTheme).create();
				if (favoriteClicked)
				{
					alertDialog.setTitle("Remove Channel");
					alertDialog.setMessage("Do you want to remove channel " + selectedChannelName + " from Favorite?");
					alertDialog.setCancelable(false);
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Remove", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

							// Favourites are stored locally with the connected server name as a
							// prefix, so one database can hold several servers. The server
							// receives a comma list of the ids for this server only.
							fav.removeChannel(Constants.connectedServerName + selectedChannelId);

							String channelIds = "";
							for (String item : fav.allChannels())
							{
								if (item.length() >= Constants.connectedServerName.length() &&
										Constants.connectedServerName.equals(item.substring(0, Constants.connectedServerName.length())))
								{
									Log.d(TAG, "onClick: " + item.substring(0, Constants.connectedServerName.length()));
									channelIds = channelIds + item.substring(Constants.connectedServerName.length()) + ",";
								}
							}
							// An empty list still gets sent so the server removes its last
							// favourite.
							if (channelIds.isEmpty())
							{
								new sendFavChannelsInfoTask().execute("");
								new getAllFavChannelsTask().execute();
							}
							else
							{
								Log.d(TAG, "onClick: " + channelIds.substring(0, channelIds.length() - 1));
								new sendFavChannelsInfoTask().execute(channelIds.substring(0, channelIds.length() - 1));
								new getAllFavChannelsTask().execute();
							}
							onLongClick = false;
							HomeActivity.hideActionBar(ChannelsNewActivity3.this);
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							onLongClick = false;
							HomeActivity.hideActionBar(ChannelsNewActivity3.this);
						}
					});
					alertDialog.show();
				}
				else
				{
					alertDialog.setTitle("Add Channel");
					alertDialog.setMessage("Do you want to add channel " + selectedChannelName + " to Favourite?");
					alertDialog.setCancelable(false);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Duplicate adds are refused by checking the prefixed key first.
							if (fav.allChannels().contains(Constants.connectedServerName + selectedChannelId))
							{
								Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
							}
							else
							{
								fav.addChannel(Constants.connectedServerName + selectedChannelId);
								String channelIds = "";
								for (String item : fav.allChannels())
								{
									if (item.length() >= Constants.connectedServerName.length() && Constants.connectedServerName.equals(item.substring(0, Constants.connectedServerName.length())))
									{
										Log.d(TAG, "onClick: " + item.substring(0, Constants.connectedServerName.length()));
										channelIds = channelIds + item.substring(Constants.connectedServerName.length()) + ",";
									}
								}
								Log.d(TAG, "onClick: " + channelIds.substring(0, channelIds.length() - 1));
								new sendFavChannelsInfoTask().execute(channelIds.substring(0, channelIds.length() - 1));
							}
							onLongClick = false;
							HomeActivity.hideActionBar(ChannelsNewActivity3.this);
						}
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							onLongClick = false;
							HomeActivity.hideActionBar(ChannelsNewActivity3.this);
						}
					});
					alertDialog.show();
				}
				return false;
			}
		});


		chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{

					Channel chan = currentChannels.get(position);
					selectedChannel = chan;

					// Uses the cached guide if it is no older than 5 minutes. Otherwise a
					// background fetch updates the list when it is done.
					if (chan.epg != null && (System.currentTimeMillis() - chan.epg.getCreated().getTime()) <= 5 * 60 * 1000)
					{
						updateShortEPG(chan.epg);
					}
					else
					{
						new Thread(new FetchShortEpgRunnable(ChannelsNewActivity3.this, "" + chan.channelId(), chan)).start();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
		downloadChannelList(null, 0, 1);
		// Reset because the flag is static and onDestroy of an earlier instance may have left it
		// true.
		destroying = false;

		// Re-hide the system bars whenever they become visible
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				// Reacts when either the status bar or the navigation bar becomes visible, and
				// hides them again after 2 seconds.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
				{
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							HomeActivity.hideActionBar(ChannelsNewActivity3.this);
						}
					}, 2000);
				}
			}
		});

	}


	boolean catsListEmpty = true;

	public void showLockDialog(final Category cat)
	{
		try
		{
			final Dialog dialog = new Dialog(ChannelsNewActivity3.this);
			LayoutInflater layoutInflater = getLayoutInflater();
			View dialogView = layoutInflater.inflate(R.layout.lock_dialog, null);
			final EditText reqET = dialogView.findViewById(R.id.lock_et);
			final Button okButton = dialogView.findViewById(R.id.lock_ok_button);
			final Button cancelButton = dialogView.findViewById(R.id.lock_cancel_button);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(dialogView);
			try
			{
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!reqET.getText().toString().equals("") && !reqET.getText().toString().isEmpty())
					{
						if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString()))
						{

							if (adapter == null)
							{
								adapter = new ChannelAdapter(ChannelsNewActivity3.this);
							}
							adapter.setCategory(cat);
							if (cat.getId().equalsIgnoreCase("*"))
							{
								if (cat != null && ChannelManager.getChannelList().size() > 0)
									currentChannels.addAll(ChannelManager.getChannelList());
							}
							else
							{
								if (cat != null && cat.getChannels().size() > 0)
									currentChannels.addAll(cat.getChannels());
							}
							if (cat.getId().equalsIgnoreCase("*"))
							{
								if (ChannelManager.getChannelList().size() < cat.getMaxPageItems())
									downloadChannelList(cat, 0, 1);
							}
							else
							{
								if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems())
								{
									downloadChannelList(cat, 0, 1);
								}
							}

							adapter.notifyDataSetChanged();
							chanList.setAdapter(adapter);

							if (dialog.isShowing())
								dialog.dismiss();
						}
						else
						{
							Toast.makeText(ChannelsNewActivity3.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(ChannelsNewActivity3.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
					}
				}
			});


			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (dialog.isShowing())
						dialog.dismiss();
				}
			});

			dialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void showChannelLockDialog()
	{
		try
		{
			final Dialog dialog = new Dialog(ChannelsNewActivity3.this);
			LayoutInflater layoutInflater = getLayoutInflater();
			View dialogView = layoutInflater.inflate(R.layout.lock_dialog, null);
			final EditText reqET = dialogView.findViewById(R.id.lock_et);
			final Button okButton = dialogView.findViewById(R.id.lock_ok_button);
			final Button cancelButton = dialogView.findViewById(R.id.lock_cancel_button);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(dialogView);
			try
			{
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!reqET.getText().toString().equals("") && !reqET.getText().toString().isEmpty())
					{
						if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString()))
						{
							Channel channel = currentChannels.get(clickedChannelIndex);
							playChannel(channel);
							if (dialog.isShowing())
								dialog.dismiss();
						}
						else
						{
							Toast.makeText(ChannelsNewActivity3.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(ChannelsNewActivity3.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
					}
				}
			});


			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (dialog.isShowing())
						dialog.dismiss();
				}
			});

			dialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public boolean isNetworkAvailable()
	{
		android.net.ConnectivityManager connectivityManager
				= (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	void enterFullscreen()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);


		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.alignWithParent = true;
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.rightMargin = 0;
		videoView.setLayoutParams(lp);

		videoView.setFocusable(true);
		videoView.requestFocus();
		isFullscreen = true;
		coloredButtonLayout.setVisibility(View.INVISIBLE);
		// If the overlay is already showing, this only restarts its 5-second window, so a second
		// timer is not started.
		if (channelInfo.getVisibility() == View.VISIBLE)
		{
			lastShowing = SystemClock.uptimeMillis();
		}
		else
		{
			dismissChannelInfoLayout = false;
			new Handler().postDelayed(channelInfoTimer, 1000);
			lastShowing = SystemClock.uptimeMillis();
			channelInfo.setVisibility(View.VISIBLE);
		}

		HomeActivity.hideActionBar(ChannelsNewActivity3.this);
	}

	void exitFullscreen()
	{
		if (!goTofullScreenByKeyPad)
		{
			// Moves the list back to the channel playing when fullscreen ends, if that index is
			// still within the list.
			if (playingChannelIndex < currentChannels.size())
				chanList.setSelection(playingChannelIndex);

		}
		goTofullScreenByKeyPad = false;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
		// The windowed layout is 500 by 276 dp at 730, 80 dp, scaled by density. At density 1.5
		// that gives 750 by 414 px at 1095, 120.
		lp.width = (int) (500 * metrics.density);
		lp.height = (int) (276 * metrics.density);
		lp.leftMargin = (int) (730 * metrics.density);
		lp.topMargin = (int) (80 * metrics.density);
		channelInfo.setVisibility(View.GONE);
		videoView.setLayoutParams(lp);
		videoView.clearFocus();
		videoView.setFocusable(false);
		isFullscreen = false;

		chanList.requestFocus();
		coloredButtonLayout.setVisibility(View.VISIBLE);
		HomeActivity.hideActionBar(ChannelsNewActivity3.this);
	}

	void playChannel(Channel channel)
	{
		if (channel != null)
		{
			Log.d("Player", "inside play channel " + channel.streamUrl());
			reconnectHandler.removeCallbacks(replayRunnable);
			isErrorOccured = false;
			String cmd = channel.streamUrl();
			// A command of the form "prefix url" keeps only the part after the first space. A
			// command with no space, or one that starts with a space, is used unchanged.
			int i = cmd.indexOf(" ");
			if (i > 0)
			{
				cmd = cmd.substring(i + 1);
			}

			// Temporary-link channels need a signed URL from the server first. Playback starts
			// later in asyncTune, which also sets playingChannel.
			if (channel.useTmpLink())
			{
				currentChannelText.setText(channel.channelName());
				channelFullText.setText(channel.channelName());

				try
				{
					if (channel.logoUrl().isEmpty())
						Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).resize(60, 60).into(channelFullLogo);
					else
					{
						Picasso.with(ChannelsNewActivity3.this).load(channel.logoUrl()).resize(60, 60).placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				channelFullNumber.setText(channel.channelNumber());

				Log.d("Player", "Use temp link ");

				new Thread(new AsyncTuneRunnable(this, cmd, channel)).start();
				return;
			}

			if (videoView.isPlaying())
			{
				videoView.stopPlayback();
			}

			Map<String, String> header = new HashMap<>();
			String userAgent = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3";
			header.put("User-Agent", userAgent);
			String xAgent = "Model: MAG250; Link: Ethernet";
			header.put("X-User-Agent", xAgent);

			// The player sends set-top-box style User-Agent and X-User-Agent headers with the
			// stream request.
			videoView.setVideoURI(Uri.parse(cmd), header);
			videoView.start();

			Log.d("Player", "ijkVideoView Actually Starts ");
			playingChannel = channel;
			currentChannelText.setText(channel.channelName());
			channelFullText.setText(channel.channelName());

			try
			{
				if (channel.logoUrl().isEmpty())
					Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).into(channelFullLogo);
				else
				{
					Picasso.with(ChannelsNewActivity3.this).load(channel.logoUrl()).placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			channelFullNumber.setText(channel.channelNumber());
			if (playInFullscreen)
				enterFullscreen();

			Log.d("Player", "at the end of play channel ");

			// A cached guide entry is reused while it is at most 5 minutes (300000 ms) old.
			// Anything older is fetched again.
			if (channel.epg != null && (System.currentTimeMillis() - channel.epg.getCreated().getTime()) <= (5 * 60 * 1000))
			{
				updateShortEPG2(channel.epg);
			}
			else
			{
				new Thread(new FetchShortEpgRunnable2(this, "" + channel.channelId(), channel)).start();
			}
			try
			{
				new setLogPlayTask().execute(channel.channelId(), channel.getChannelLinkId());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Playing in fullscreen applies to one play request only, so the flag is reset even when
		// channel is null.
		playInFullscreen = false;

	}

	void playNextChannel()
	{
		try
		{
			if (favoriteClicked)
			{
				if (playingChannelIndex + 1 < currentChannels.size())
				{
					playingChannelIndex++;
					videoView.stopPlayback();
					Channel channel = currentChannels.get(playingChannelIndex);
					playChannel(channel);
				}
				else
				{
					playChannel(playingChannel);
				}
			}
			else
			{
				int prevIdx = playingChannelIndex;
				if (playingChannelIndex + 1 < currentChannels.size())
				{
					playingChannelIndex++;
					Log.d(TAG, "playNextChannel: " + playingChannelIndex + " " + currentCategory.getMaxPageItems());
					Log.d(TAG, "playNextChannel: " + currentCategory.getTitle() + " " + currentChannels.size() + " " + currentCategory.getTotalItems());
					if (currentChannels.size() < currentCategory.getTotalItems())
					{
						if (playingChannelIndex + 1 == currentChannels.size())
						{
							int nextIndex = playingChannelIndex + 1;
							Log.d(TAG, "playNextChannel: load data..... " + nextIndex + " " + currentCategory.getMaxPageItems());
							// Next page to fetch is derived from the index one past the current
							// one. With 14 items per page and playingChannelIndex 13, nextIndex is 14,
							// so start is 1 and end is 2, which requests the second page once the
							// last loaded row is reached.
							int start = nextIndex / currentCategory.getMaxPageItems();
							int end = start + 1;
							downloadChannelList(currentCategory, start, end);
						}
					}
					videoView.stopPlayback();
					// Skips censored channels going forward. If the skip would run past the
					// category's last item, or past the loaded channels while the next page is
					// still on its way, the index falls back to the channel that was playing
					// before the key press, so playback never lands on a locked channel.
					while (playingChannelIndex < currentChannels.size() && currentChannels.get(playingChannelIndex).isCensored())
					{
						// Stops at the final item of the category (totalItems - 1) and not at the
						// end of the loaded list, so later pages can still be reached while they
						// are downloading.
						if (playingChannelIndex == currentCategory.getTotalItems() - 1)
						{
							playingChannelIndex = prevIdx;
							break;
						}
						++playingChannelIndex;
						if (currentChannels.size() < currentCategory.getTotalItems())
						{
							if (playingChannelIndex + 1 == currentChannels.size())
							{
								int nextIndex = playingChannelIndex + 1;
								Log.d(TAG, "playNextChannel: load data..... " + nextIndex + " " + currentCategory.getMaxPageItems());
								int start = nextIndex / currentCategory.getMaxPageItems();
								int end = start + 1;
								downloadChannelList(currentCategory, start, end);
							}
						}
					}
					if (playingChannelIndex >= currentChannels.size())
						playingChannelIndex = prevIdx;
					Channel channel = currentChannels.get(playingChannelIndex);
					playChannel(channel);
				}
				else
				{
					playChannel(playingChannel);
				}
			}
			if (isFullscreen)
			{
				if (channelInfo.getVisibility() == View.VISIBLE)
				{
					lastShowing = SystemClock.uptimeMillis();
				}
				else
				{
					dismissChannelInfoLayout = false;
					new Handler().postDelayed(channelInfoTimer, 1000);
					lastShowing = SystemClock.uptimeMillis();
					channelInfo.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	void playPrevChannel()
	{
		try
		{
			if (favoriteClicked)
			{
				if (playingChannelIndex - 1 >= 0)
				{
					playingChannelIndex--;
					videoView.stopPlayback();
					Channel channel = currentChannels.get(playingChannelIndex);
					playChannel(channel);
				}
				else
				{
					playChannel(playingChannel);
				}
			}
			else
			{
				if (playingChannelIndex - 1 >= 0)
				{
					int prevIdx = playingChannelIndex;
					playingChannelIndex--;
					videoView.stopPlayback();
					// Walks backwards over censored channels. If index 0 is also censored, it
					// restores the previous index so a locked channel is never played.
					while (playingChannelIndex >= 0 && currentChannels.get(playingChannelIndex).isCensored())
					{
						if (playingChannelIndex == 0)
						{
							playingChannelIndex = prevIdx;
							break;
						}
						--playingChannelIndex;
					}
					Channel channel = currentChannels.get(playingChannelIndex);
					playChannel(channel);
				}
				else
				{
					playChannel(playingChannel);
				}
			}
			if (isFullscreen)
			{
				if (channelInfo.getVisibility() == View.VISIBLE)
				{
					lastShowing = SystemClock.uptimeMillis();
				}
				else
				{
					dismissChannelInfoLayout = false;
					new Handler().postDelayed(channelInfoTimer, 1000);
					lastShowing = SystemClock.uptimeMillis();
					channelInfo.setVisibility(View.VISIBLE);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}


	String updateShortEPG(ChannelEPG epg)
	{
		Vector<ChannelEPG.Program> progs = epg.getPrograms();
		epgAdapter.clear();
		String first = null;
		int i = 0;
		for (ChannelEPG.Program prog : progs)
		{
			// Program time strings hold a date, a space and a time. updateShortEPG shows the whole
			// string, while updateShortEPG2 shows only the part after the first space and would
			// throw on a string with no space.
			String[] time = prog.time.split(" ");
			epgAdapter.add(prog.time + " - " + prog.name);
			if (i++ == 0)
				first = prog.name;
		}
		epgAdapter.notifyDataSetChanged();
		shortEPG.invalidate();

		// The program line belongs to the playing channel: another channel's guide leaves it.
		if (playingChannel != null && epg != playingChannel.epg)
			return first;
		// An empty guide clears the program line so text from the previous channel does not stay
		// on screen.
		if (channelFullProgram != null && first != null)
			channelFullProgram.setText(first);
		else
		{
			channelFullProgram.setText("");
		}

		return first;
	}

	String updateShortEPG2(ChannelEPG epg)
	{
		Vector<ChannelEPG.Program> progs = epg.getPrograms();
		epgAdapter.clear();
		String first = null;
		int i = 0;
		for (ChannelEPG.Program prog : progs)
		{
			String[] time = prog.time.split(" ");
			epgAdapter.add(time[1] + " - " + prog.name);
			if (i++ == 0)
				first = prog.name;
		}
		epgAdapter.notifyDataSetChanged();
		shortEPG.invalidate();

		if (channelFullProgram != null && first != null)
			channelFullProgram.setText(first);
		else
		{
			channelFullProgram.setText("");
		}

		return first;
	}

	public static int getScreenWidth()
	{
		return displayWidth;
	}

	public static int getScreenHeight()
	{
		return displayHeight;
	}

	Channel playingChannel;
	int clickedChannelIndex = 0;

	class AsyncTuneRunnable implements Runnable
	{
		ChannelsNewActivity3 context;
		String cmd, streamUrl;
		Channel ch;

		public AsyncTuneRunnable(ChannelsNewActivity3 c, String cmd, Channel ch)
		{
			this.context = c;
			this.cmd = cmd;
			this.ch = ch;
		}

		@Override
		public void run()
		{
			streamUrl = "";
			boolean retry;
			int refr = 0;
			do
			{
				retry = false;
				// Fetches a new token on a retry or when none is held. When getProfiles returns 2
				// and the server uses credentials, it logs in with doAuth and checks the profile
				// again. Any other non-zero result ends the attempt with an empty stream URL.
				if (refr != 0 || StalkerThread.getAuth() == null)
				{
					String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
					StalkerThread.setAuth(auth);
					int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);

					if (res == 2 && StalkerThread.getActiveServer().isCredetialUsed())
					{
						if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()))
							break;
						res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
						if (res != 0)
							break;
					}
					else
					{
						if (res != 0)
							break;
					}
				}
				streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
				urlRetry = 1;
				// Retries an empty temporary URL at most twice more before giving up. asyncTune
				// then sees the URL as it is, and it also returns early when the last protocol
				// error is non-zero.
				while (streamUrl.isEmpty())
				{
					Log.d(TAG, "run: send request again. " + urlRetry);
					streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

					if (urlRetry++ > 1)
						break;
				}
				// A 403 forces a token refresh and one more pass. The second 403 ends the loop.
				if ((StalkerProtocol.getLastError() == 403))
				{
					if (++refr >= 2)
					{
						break;
					}
					else
					{
						retry = true;
					}
				}

			} while (retry);
			// Player calls must run on the UI thread, so the resolved URL is handed back with
			// runOnUiThread.
			context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					context.asyncTune(ch, streamUrl);
				}
			});
		}
	}

	class FetchShortEpgRunnable2 implements Runnable
	{
		ChannelsNewActivity3 context;
		String cmd;
		Channel ch;
		ChannelEPG epg;

		public FetchShortEpgRunnable2(ChannelsNewActivity3 c, String cmd, Channel ch)
		{
			this.context = c;
			this.cmd = cmd;
			this.ch = ch;
		}

		@Override
		public void run()
		{
			epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
			if (epg == null)
				return;
			ch.epg = epg;
			context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String first = updateShortEPG2(epg);

					// The overlay program line changes only if the channel fetched is still the
					// one playing.
					if (ch == playingChannel && first != null)
					{
						Log.d(TAG, "run: fetch short epg    ");
						channelFullProgram.setText(first);
					}
				}
			});
		}
	}

	class FetchShortEpgRunnable implements Runnable
	{
		ChannelsNewActivity3 context;
		String cmd;
		Channel ch;
		ChannelEPG epg;

		public FetchShortEpgRunnable(ChannelsNewActivity3 c, String cmd, Channel ch)
		{
			this.context = c;
			this.cmd = cmd;
			this.ch = ch;
		}

		@Override
		public void run()
		{
			epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
			if (epg == null)
				return;
			ch.epg = epg;
			context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String first = updateShortEPG(epg);

					if (ch == playingChannel && first != null)
					{
						Log.d(TAG, "run: fetch short epg    ");
						channelFullProgram.setText(first);
					}
				}
			});
		}
	}

	class DownloadItem
	{
		public Category cat;
		public int start, end;

		public DownloadItem(Category c, int s, int e)
		{
			cat = c;
			start = s;
			end = e;
		}

		/**
		 * Two null categories always compare equal, whatever their ranges, so only one genre-list
		 * request can sit in the queue at a time. Category ids are compared ignoring case.
		 */
		@Override
		public boolean equals(Object o)
		{
			if ((o instanceof DownloadItem))
			{
				DownloadItem other = (DownloadItem) o;
				if (other.cat == null && cat == null)
					return true;
				if (other.cat == null || cat == null)
					return false;
				if (other.cat.getId().equalsIgnoreCase(cat.getId()))
					if (other.start == start)
						if (other.end == end)
							return true;
			}
			return false;
		}

	}

	public static final int PICK_REQUEST = 100;

	List<DownloadItem> downloads = new ArrayList<DownloadItem>();

	class DownloadChannelList extends AsyncTask<String, String, String>
	{
		ChannelsNewActivity3 context;
		int start, end;
		boolean canceled;
		Category cat;

		public void Cancel()
		{
			canceled = true;
		}

		public DownloadChannelList(ChannelsNewActivity3 c, Category cat, int start, int end)
		{
			this.context = c;
			this.start = start;
			this.end = end;
			this.cat = cat;
		}

		@Override
		protected String doInBackground(String... param)
		{
			// This flag is also set by dequeueDownload. It stays true until onChannelListDownloaded
			// clears it on the UI thread.
			gettingChannelList = true;
			boolean refr = false;
			int refrc = 0;
			do
			{
				refr = false;
				//do auth
				if (refrc != 0 || StalkerThread.getAuth() == null)
				{
					String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
					StalkerThread.setAuth(auth);
					int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
					if (res == 2 && StalkerThread.getActiveServer().isCredetialUsed())
					{
						if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()))
							break;
						res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
						if (res != 0)
							break;
					}
					else
					{
						if (res != 0)
							break;
					}
				}
				if (cat != null)
				{
					Log.d(TAG, "doInBackground: " + start + " " + end);
					Vector<Channel> channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
					channelsRetry1 = 1;
					// An empty page is requested up to four more times before the empty result is
					// accepted.
					while (channels.isEmpty())
					{
						Log.e(TAG, "doInBackground: empty result " + start + " " + end + " " + channelsRetry1);
						channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);

						if (channelsRetry1++ > 3)
							break;
					}
					// currentChannels is a Vector, so adding from this background thread does not
					// corrupt it while the UI thread reads it. A page of a category the user has
					// since left does not belong to the list shown now.
					if (cat == currentCategory && !favoriteClicked)
						currentChannels.addAll(channels);
					// Only the category titled ALL also feeds the shared channel list that the "*"
					// category reads.
					if (cat.getTitle().equalsIgnoreCase("ALL"))
					{
						ChannelManager.updateChannelList(channels);
					}
				}
				else
				{
					Vector<Category> cats = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
					// A 403 while listing genres triggers a token refresh, up to three tries in
					// all. Otherwise the loop ends after one pass.
					if ((StalkerProtocol.getLastError() == 403))
					{
						if (++refrc >= 3)
						{
							refr = false;
						}
						else
						{
							refr = true;
						}
					}
					else
					{
						refr = false;
					}
					if (!cats.isEmpty())
					{
						ChannelManager.updateCategories(cats, context);
						// Publishes first so the category list shows before the first category's
						// channels finish loading.
						publishProgress(param);
						Log.d(TAG, "doInBackground: " + start + " " + end);
						Vector<Channel> channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cats.get(0), start, end);
						channelsRetry = 1;
						while (channels.isEmpty())
						{
							Log.e(TAG, "doInBackground: empty result " + start + " " + end + " " + channelsRetry);
							channels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cats.get(0), start, end);

							if (channelsRetry++ > 3)
								break;
						}
						// The first category's channels belong to the shown list only while no
						// other entry has been picked.
						if ((currentCategory == null || currentCategory == cats.get(0)) && !favoriteClicked)
							currentChannels.addAll(channels);
						ChannelManager.updateChannelList(channels);
						// The genre branch returns here after loading the first category. It only
						// loops again on a 403 that produced no categories.
						return null;
					}
				}
			} while (refr && !canceled);
			return null;
		}


		@Override
		protected final void onProgressUpdate(String... value)
		{
			ChannelsNewActivity3.this.onChannelListUpdate(cat);
		}

		@Override
		protected final void onPostExecute(String result)
		{
			context.onChannelListDownloaded(cat);
		}
	}

	/**
	 * Runs one download at a time. The gettingChannelList flag is set before execute, and
	 * onChannelListDownloaded clears it, removes the head item and calls this again to start the
	 * next one.
	 */
	void dequeueDownload()
	{
		if (downloads.isEmpty() || gettingChannelList)
			return;
		DownloadItem item = downloads.get(0);
		gettingChannelList = true;
		if (currentDownloadTask != null)
			currentDownloadTask.Cancel();
		currentDownloadTask = new DownloadChannelList(this, item.cat, item.start, item.end);
		currentDownloadTask.execute();
	}

	/**
	 * Skips a request equal to one already queued (same category id, start and end, or both
	 * categories null) and then tries to start the queue.
	 */
	public void downloadChannelList(Category cat, int start, int end)
	{
		//check duplicates here.
		DownloadItem item = new DownloadItem(cat, start, end);
		boolean found = false;
		for (DownloadItem d : downloads)
		{
			if (d.equals(item))
			{
				found = true;
				Log.d("downloads", "found same download item " + start + " " + end);
				break;
			}
		}
		if (!found)
			downloads.add(item);
		dequeueDownload();
	}

	DownloadChannelList currentDownloadTask;
	Thread currentDownloadThread;
	Handler reconnectHandler = new Handler();

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data)
	{
		Log.d(TAG, "onActivityResult req=" + reqCode + ", res=" + resCode);
		if (reqCode == PICK_REQUEST)
		{
			if (ChannelManager.getCategories().isEmpty())
				downloadChannelList(null, 0, 1);
		}
		else if (reqCode == 7)
		{
			// Code 7 is the weekly guide screen, which stopped playback before it opened. The
			// channel is resumed 2 seconds after returning.
			reconnectHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					playChannel(playingChannel);
				}
			}, 2000);

		}
	}

	public void setConnecting(boolean value)
	{
		isConnecting = value;
		isConnectRead = false;
	}

	Runnable replayRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			playChannel(playingChannel);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH) return true;
		// In fullscreen, D-pad up moves to the next channel and down moves to the previous one.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			if (isFullscreen)
				playNextChannel();
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			if (isFullscreen)
				playPrevChannel();
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
		{
			if (isFullscreen && keyCode == KeyEvent.KEYCODE_BACK)
			{
				exitFullscreen();
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Menu toggles the aspect ratio in fullscreen. Otherwise it opens the weekly guide for
			// the selected channel.
			if (isFullscreen)
			{
				videoView.toggleAspectRatio();
			}
			else
			{
				if (selectedChannel != null)
				{
					videoView.stopPlayback();
					Intent epgIntent = new Intent(ChannelsNewActivity3.this, EPGOfWeekActivity.class);
					epgIntent.putExtra(CURRENT_CHANNEL, selectedChannel);
					startActivityForResult(epgIntent, 7);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public void onDestroy()
	{
		destroying = true;
		if (currentDownloadTask != null)
			currentDownloadTask.cancel(true);
		currentDownloadTask = null;
		if (currentDownloadThread != null && currentDownloadThread.isAlive())
			currentDownloadThread.stop();
		currentDownloadThread = null;
		if (videoView.isPlaying())
		{
			videoView.stopPlayback();
		}
		// The replay after the weekly guide may still be pending.
		reconnectHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void onChannelListDownloaded(Category cat)
	{
		if (destroying)
		{
			return;
		}
		try
		{
			if (adapter == null)
			{
				// No categories (the genre request failed) leaves cat null, so the error below shows.
				if (cat == null && !ChannelManager.getCategories().isEmpty())
					cat = ChannelManager.getCategories().get(0);
				if (cat != null)
				{
					adapter = new ChannelAdapter(ChannelsNewActivity3.this);
					adapter.setCategory(cat);
					chanList.setAdapter(adapter);
				}

			}
			else
			{
				adapter.notifyDataSetChanged();
				// Before KitKat the adapter is set again to redraw the list, and the last id seen
				// is selected so the scroll position stays the same.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					int lastidx = adapter.getLastId();
					chanList.setAdapter(adapter);
					chanList.setSelection(lastidx);
				}
				else
				{
					chanList.invalidate();
				}
			}
			// The head entry is the one just finished, because dequeueDownload always starts
			// downloads.get(0).
			downloads.remove(0);
			gettingChannelList = false;
			dequeueDownload();

			// After a load, any protocol error shows one dialog at a time. Closing it finishes the
			// activity. Status 1 is shown as an expired account.
			if (StalkerProtocol.getLastError() != 0 &&
					(errorDialog == null || !errorDialog.isShowing()))
			{
				if (Constants.stalkerProtocolStatus == 1)
				{
					errorDialog = new AlertDialog.Builder(ChannelsNewActivity3.this).create();
					errorDialog.setTitle("Account Expired");
					errorDialog.setMessage("Please contact your provider.\nOR " + "\nExit dialog and go to main screen. press menu button and connect to your server again.");

					errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
					errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							ChannelsNewActivity3.this.finish();
						}
					});
				}
				else
				{
					errorDialog = new AlertDialog.Builder(ChannelsNewActivity3.this).create();
					errorDialog.setTitle("Error ");
					errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR " + "\nExit dialog and go to main screen. press menu button and connect to your server again.");

					errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
					errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							ChannelsNewActivity3.this.finish();
						}
					});
				}
				try
				{
					errorDialog.show();
				}
				catch (Exception e)
				{

				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void onChannelListUpdate(Category cat)
	{
		// The first progress call builds the category list and focuses row 0. Later calls only
		// refresh the channel list.
		if (catsListEmpty)
		{
			catsList.setAdapter(new ChannelCustomArrayAdapter(this, ChannelManager.getCategoriesString()));
			catsList.invalidate();
			catsListEmpty = false;
			catsList.requestFocus();
			catsList.setSelection(0);
		}
		else
		{
			if (cat == null)
				cat = ChannelManager.getCategories().get(0);
			if (adapter == null && cat != null)
			{
				adapter = new ChannelAdapter(ChannelsNewActivity3.this);
				adapter.setCategory(cat);
				chanList.setAdapter(adapter);
				chanList.invalidate();
			}
			else if (adapter != null && gettingChannelList)
			{
				adapter.notifyDataSetChanged();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					int lastidx = adapter.getLastId();
					chanList.setAdapter(adapter);
					chanList.setSelection(lastidx);
				}
				else
				{
					chanList.invalidate();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			if (videoView != null)
			{
				videoView.stopPlayback();
			}
			// A retry still pending would start the stream again after leaving.
			reconnectHandler.removeCallbacks(replayRunnable);
			new setLogStopTask().execute();
		}
		catch (Exception e)
		{
			Log.d("Player", "Exception of ChannelList acmetv");
		}
		Log.d("Player", "onPause of ChannelList acmetv");
	}

	public boolean isGettingChannelList()
	{
		return gettingChannelList;
	}

	class ChannelAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		Category cat;
		private Context context;
		int lastId = -1;

		public ChannelAdapter(Context c)
		{
			context = c;
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setCategory(Category cat)
		{
			this.cat = cat;
			// Also sets the activity's current category, which playNextChannel uses for paging
			// limits.
			currentCategory = cat;
		}

		public Category getCategory()
		{
			return cat;
		}

		public int getLastId()
		{
			return lastId;
		}

		@Override
		public int getCount()
		{
			// Uses the server-reported total and not the loaded size, which lets the list scroll
			// into rows that are not fetched yet.
			return cat.getTotalItems();
		}

		public Object getItem(int i)
		{
			if (i < 0)
			{
				return null;
			}

			if (cat.getId().equalsIgnoreCase("*"))
			{
				if (i >= ChannelManager.getChannelList().size() && i < cat.getTotalItems())
				{
					// getCount reports the server's total, so rows past the loaded channels can be
					// asked for. Such a row queues a download of the page that holds it and
					// returns null until the page arrives. With 14 items per page, row 30 gives
					// start 2 and end 3.
					int start = i / cat.getMaxPageItems();
					int end = start + 1;
					Log.d(TAG, "getItem: if " + start);
					downloadChannelList(cat, start, end);
					return null;
				}
				else
					return ChannelManager.getChannelList().get(i);
			}
			else
			{
				if (i >= cat.getChannels().size() && i < cat.getTotalItems())
				{
					int start = i / cat.getMaxPageItems();
					int end = start + 1;
					Log.d(TAG, "getItem: another if " + start);
					downloadChannelList(cat, start, end);
					return null;
				}
				else
					return cat.getChannels().get(i);
			}
		}

		public long getItemId(int i)
		{
			// Records the last id the list asked about so onChannelListDownloaded can restore the
			// selection after it resets the adapter on pre-KitKat devices.
			lastId = i;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				Channel m = (Channel) getItem(lastId);
			}
			return i;
		}

		public View getView(int i, View view, ViewGroup viewGroup)
		{
			if (view == null)
			{
				view = inflater.inflate(R.layout.text_item5, viewGroup, false);
			}

			TextView text = view.findViewById(R.id.chan_name);
			TextView numberText = view.findViewById(R.id.chan_number);
			ImageView img = view.findViewById(R.id.chan_logo);
			ImageView clock = view.findViewById(R.id.timeshift_clock);
			ImageView lock = view.findViewById(R.id.movie_lock);
			if (cat.getId().equalsIgnoreCase("*"))
			{
				// Same paging rule as getItem. An unloaded row shows a blank name while its page
				// is queued, and the duplicate check in downloadChannelList stops repeated getView
				// calls from queueing the same page twice.
				if (i >= ChannelManager.getChannelList().size() && i < cat.getTotalItems())
				{
					int start = i / cat.getMaxPageItems();
					int end = start + 1;
					Log.d(TAG, "getView: if " + i + " " + cat.getMaxPageItems());
					downloadChannelList(cat, start, end);
					text.setText("");
				}
				else
				{
					Channel c = ChannelManager.getChannelList().get(i);
					text.setText(c.channelName());
					if (c.channelNumber() != null && !c.channelNumber().isEmpty())
					{
						numberText.setVisibility(View.VISIBLE);
						numberText.setText(c.number());
					}

					if (!c.getArchive().equals("0"))
					{
						clock.setVisibility(View.VISIBLE);
					}
					else
					{
						clock.setVisibility(View.GONE);
					}
					try
					{
						if (c.logoUrl().isEmpty())
							Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).resize(60, 60).into(img);
						else
						{
							Picasso.with(ChannelsNewActivity3.this).load(c.logoUrl()).resize(60, 60).placeholder(R.drawable.placefinal2).into(img);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					if (c.isCensored())
					{
						lock.setVisibility(View.VISIBLE);
					}
					else
					{
						lock.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				if (i >= cat.getChannels().size() && i < cat.getTotalItems())
				{
					int start = i / cat.getMaxPageItems();
					int end = start + 1;
					Log.d(TAG, "getView: else " + start);
					downloadChannelList(cat, start, end);
					text.setText("");
				}
				else
				{
					Channel c = cat.getChannels().get(i);
					text.setText(c.channelName());
					if (c.channelNumber() != null && !c.channelNumber().isEmpty())
					{
						numberText.setVisibility(View.VISIBLE);
						numberText.setText(c.number());
					}

					if (!c.getArchive().equals("0"))
					{
						clock.setVisibility(View.VISIBLE);
					}
					else
					{
						clock.setVisibility(View.GONE);
					}
					try
					{
						if (c.logoUrl().isEmpty())
							Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).resize(60, 60).into(img);
						else
						{
							Picasso.with(ChannelsNewActivity3.this).load(c.logoUrl()).resize(60, 60).placeholder(R.drawable.placefinal2).into(img);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					if (c.isCensored())
					{
						lock.setVisibility(View.VISIBLE);
					}
					else
					{
						lock.setVisibility(View.GONE);
					}
				}
			}
			return view;
		}
	}

	public void asyncTune(Channel ch, String cmd)
	{
		if (videoView.isPlaying())
		{
			videoView.stopPlayback();
		}

		if (StalkerProtocol.getLastError() != 0)
		{
			playInFullscreen = false;
			return;
		}

		Map<String, String> header = new HashMap<>();
		String userAgent = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3";
		header.put("User-Agent", userAgent);
		String xAgent = "Model: MAG250; Link: Ethernet";
		header.put("X-User-Agent", xAgent);

		videoView.setVideoURI(Uri.parse(cmd), header);
		videoView.start();

		playingChannel = ch;
		if (playInFullscreen)
			enterFullscreen();

		if (ch.epg != null && (System.currentTimeMillis() - ch.epg.getCreated().getTime()) <= (5 * 60 * 1000))
		{
			updateShortEPG2(ch.epg);
		}
		else
		{
			new Thread(new FetchShortEpgRunnable2(this, "" + ch.channelId(), ch)).start();
		}

		//SetPlayLog
		try
		{
			new setLogPlayTask().execute(ch.channelId(), ch.getChannelLinkId());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		playInFullscreen = false;
	}

	public Channel getSelectedChannel()
	{
		return selectedChannel;
	}

	public class sendFavChannelsInfoTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... strings)
		{
			try
			{
				StalkerProtocol.sendFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), strings[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return "";
		}
	}

	public class getAllFavChannelsTask extends AsyncTask<String, String, String>
	{
		Vector<Channel> favChannels = new Vector<Channel>();

		@Override
		protected String doInBackground(String... strings)
		{
			try
			{
				// Fetches the favourites on the background thread. currentChannels is replaced
				// with them, and the adapter built, in onPostExecute on the UI thread.
				ChannelManager.favoriteChannels.clear();
				favChannels = StalkerProtocol.getAllFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
				ChannelManager.updateFavoriteChannels(favChannels);

				Log.d(TAG, "doInBackground: " + favChannels.size() + " " + ChannelManager.getfavoriteChannels().size());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String s)
		{
			currentChannels.clear();
			currentChannels = favChannels;
			customeFavoriteAdapter = new CustomeFavoriteAdapter(ChannelsNewActivity3.this, R.layout.text_item5, currentChannels);
			customeFavoriteAdapter.notifyDataSetChanged();
			chanList.setAdapter(customeFavoriteAdapter);
		}
	}

	public class setLogStopTask extends AsyncTask<Integer, String, String>
	{
		@Override
		protected String doInBackground(Integer... strings)
		{
			try
			{
				StalkerProtocol.setTvStopLog(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return "";
		}
	}

	public class setLogPlayTask extends AsyncTask<Integer, String, String>
	{
		@Override
		protected String doInBackground(Integer... strings)
		{
			try
			{
				StalkerProtocol.setTvPlayLog(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), strings[0], strings[1]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return "";
		}
	}
}
