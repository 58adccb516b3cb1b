/*
 * Keeps one shared catalogue of radio channels and a history of played songs, all read from disk
 * when getInstance is first called. Channels come from a bundled asset playlist and a cached user
 * playlist. buildList merges them into channels with user entries first, and favorite marks from a
 * cached file are then applied. Lookup, favorite filtering and next, previous or random stepping
 * all read channels, so it must be rebuilt after either source list changes. save writes custom
 * channels, songs and favorites back as XML, and each loader appends one entry per element through
 * android.sax listeners.
 */
package com.fenvino.data;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.fenvino.MyApp;
import com.fenvino.utils.FileUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class RadioList
{
	static String tag = "RadioList";
	/**
	 * Gates log: while it is false nothing reaches the system log, including the playlist dump
	 * built in load.
	 */
	static boolean inDebug = false;

	/**
	 * Channels read from the bundled asset playlist, with ids counting up from 0 via
	 * lastInternalId.
	 */
	private final ArrayList<RadioChannel> internalChannels = new ArrayList<RadioChannel>();
	/**
	 * User-added channels, with ids counting up from 1000 via lastCustomId, handed out afresh on
	 * each launch in file order.
	 */
	private final ArrayList<RadioChannel> customChannels = new ArrayList<RadioChannel>();
	/**
	 * Play history with the newest entry first, filled by loadSongs and addSong and written whole
	 * by saveSongs.
	 */
	public ArrayList<SongItem> songList = new ArrayList<SongItem>();

	/**
	 * Merged view rebuilt by buildList; every lookup and stepping method reads this list rather
	 * than the two source lists.
	 */
	public ArrayList<RadioChannel> channels = new ArrayList<RadioChannel>();


	private int lastInternalId = 0;
	private int lastCustomId = 1000;

	/**
	 * Cap used by addSong: when the list reaches this size the oldest entry is dropped.
	 */
	private static final int SONG_COUNT = 100;

	private RadioList() {
		load();
		loadSongs();
	}

	private void buildList() {
		// The same list object is cleared and refilled, so holders of a reference to channels see
		// the new contents; custom channels come first.
		channels.clear();
		channels.addAll(customChannels);
		channels.addAll(internalChannels);
	}

	private static RadioList instance;

	/**
	 * Creates the single instance lazily on first call, and its constructor reads every file
	 * synchronously.
	 */
	public static RadioList getInstance() {
		if (instance == null) {
			instance = new RadioList();
		}
		return instance;
	}
	
	private void load() {
		try {
			loadInternalList();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Runs even if the asset list failed, so custom channels still load.
		loadCustomList();
		buildList();
		// Must follow buildList, because favorites are matched against channels by title or id.
		loadFavorites();

		// Debug dump of the internal playlist in M3U and PLS form
		String m3u = "#EXTM3U";
		// Debug text built only from entries at index 50 onward; it is emitted only when inDebug
		// is true.
		for (int i = 50; i < internalChannels.size(); i++) {
			m3u += "$$#EXTINF:-1," + " - " + internalChannels.get(i).title
					+ "$"
					+ internalChannels.get(i).stream;
		}
		log(m3u);

		String pls = "[playlist]\nnumberofentries=" + internalChannels.size();
		for (int i = 50; i < internalChannels.size(); i++) {
			pls += "$File" + (i + 1) + "="
					+ internalChannels.get(i).stream
					+ "$Title" + (i + 1) + "=" + internalChannels.get(i).title
					+ "$Length" + (i + 1) + "=-1";
		}
		log(pls);
	}
	
	private void loadCustomList() {
		if (FileUtils.checkFile(MyApp.get().getCacheDir() + "playlist.xml")) {
			try {
				String xml = FileUtils.readFile(MyApp.get().getCacheDir() + "playlist.xml");

				RootElement root = new RootElement("playlist");
				Element channel = root.getChild("channel");

				channel.setStartElementListener(new StartElementListener() {
					public void start(Attributes attributes) {

						// Attributes.getValue gives null for a missing attribute, and that null is
						// passed on as is.
						customChannels.add(new RadioChannel(lastCustomId++, attributes.getValue("name"), attributes.getValue("stream"), attributes.getValue("type")));
					}
				});

				try {
					// Cleared just before parsing; entries added before a parse error are kept,
					// and the error is only printed.
					customChannels.clear();
					Xml.parse(xml, root.getContentHandler());
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadFavorites() {
	    if (FileUtils.checkFile(MyApp.get().getCacheDir() + "favorites.xml")) {
	        try {
	            String xml = FileUtils.readFile(MyApp.get().getCacheDir() + "favorites.xml");

	            RootElement root = new RootElement("favorites");
	            Element channel = root.getChild("favorite");

	            channel.setStartElementListener(new StartElementListener() {
	                public void start(Attributes attributes) {
	                	// A missing or non-numeric id throws NumberFormatException, which the
	                	// outer catch prints, stopping the remaining favorites. Matching by title
	                	// keeps a favorite on its channel even though custom ids are reassigned in
	                	// file order on each load.
	                	int id = Integer.valueOf(attributes.getValue("id"));
	                	String title = attributes.getValue("title");
	                	if (title != null) {
	                		setFavorite(title);
	                	} else {
		                	// An id with no channel in the merged list is ignored.
		                	if (getChannel(id) != null)
		                		getChannel(id).isFavorite = true;
	                	}
	                }
	            });

	            try {
	                Xml.parse(xml, root.getContentHandler());
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	private void loadInternalList() throws UnsupportedEncodingException, IOException {
		// Read errors propagate to load, which prints them; parse errors are caught below.
		String xml = FileUtils.readAssetTextFile(MyApp.get(), "playlist.xml");

		RootElement root = new RootElement("playlist");
		Element channel = root.getChild("channel");

		channel.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Each channel element becomes one channel with the next internal id, in document
				// order.
				internalChannels.add(new RadioChannel(lastInternalId++, attributes.getValue("name"), attributes.getValue("stream"), attributes.getValue("site"), attributes.getValue("logo"), attributes.getValue("type"), attributes.getValue("bitrate")));
			}
		});

		try {
			internalChannels.clear();
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadSongs() {
		if (FileUtils
				.checkFile(MyApp.get().getCacheDir() + "songlist.xml")) {
			try {
				String xml = FileUtils.readFile(MyApp.get().getCacheDir() + "songlist.xml");

				RootElement root = new RootElement("songlist");
				Element song = root.getChild("song");

				song.setStartElementListener(new StartElementListener() {
					public void start(Attributes attributes) {
						// A missing isFavorite means false, and Boolean.valueOf also gives false
						// for any text other than "true", ignoring case.
						boolean isFav = attributes.getValue("isFavorite") == null ? false : Boolean.valueOf(attributes.getValue("isFavorite"));
						songList.add(new SongItem(attributes
								.getValue("title"), attributes
								.getValue("track"), attributes.getValue("time"), attributes
								.getValue("station"), isFav));
					}
				});

				try {
					songList.clear();
					Xml.parse(xml, root.getContentHandler());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void log(String msg) {
		if(inDebug && msg != null)
			Log.i(tag, msg);
	}
	
	private void saveCustomChannels() {
		// Rebuilds the whole custom playlist from customChannels; errors are printed, not
		// rethrown.
		XmlSerializer serializer = Xml.newSerializer();

		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "playlist");

			// Only name, stream and type are written, the same three attributes loadCustomList
			// reads back.
			for(RadioChannel c : customChannels) {
				serializer.startTag("", "channel");
				serializer.attribute("", "name", c.title);
				serializer.attribute("", "stream", c.stream);
				serializer.attribute("", "type", c.type);
				serializer.endTag("", "channel");
			}

			serializer.endTag("", "playlist");

			serializer.endDocument();
			FileUtils.writeFile(writer.toString(), MyApp.get().getCacheDir() + "playlist.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addChannel(String title, String stream, String type) {
	    // The channel takes the next custom id. save runs before buildList, so the channel joins
	    // channels afterwards, at the end of the custom group and ahead of all internal channels.
	    customChannels.add(new RadioChannel(lastCustomId++, title, stream, type));
		save();
		buildList();
	}
	
	public void addSong(String title, String track, String time, String station) {
		// Titles that are blank after trimming are skipped.
		if (title.trim().equalsIgnoreCase(""))
			return;

        // Newest song is at index 0. A song whose title and track equal the newest one's, ignoring
        // case, is not added again.
        if (songList.size() <= 0 || !title.equalsIgnoreCase(songList.get(0).title)
                || !track.equalsIgnoreCase(songList.get(0).track)) {
		    // Inserted at the front. With 99 entries, adding one makes 100, which meets
		    // SONG_COUNT, so the last and oldest entry is removed, leaving 99.
		    songList.add(0, new SongItem(title, track, time, station, false));
		    if (songList.size() >= SONG_COUNT)
			    songList.remove(songList.size() - 1);
        }
	}
	
	/**
	 * Linear search over channels that returns the first entry with a matching id.
	 */
	public RadioChannel getChannel(int id) {
		Iterator<RadioChannel> iterator = channels.iterator();
		while (iterator.hasNext()) {
			RadioChannel c = iterator.next();
			if(c.id == id) {
				return c;
			}
		}

		// An unknown id gives null.
		return null;
	}
	
	/**
	 * Compares stream URLs ignoring case. With no match it falls back to the first channel, and an
	 * empty channels list makes get(0) throw IndexOutOfBoundsException.
	 */
	public RadioChannel getChannelByUrl(String url) {
		for(RadioChannel c : channels) {
			if(c.stream.equalsIgnoreCase(url)) {
				return c;
			}
		}
		
		return channels.get(0);
	}
	
	/**
	 * Returns a new list on each call, in channels order, so changing it leaves channels
	 * untouched.
	 */
	public ArrayList<RadioChannel> getFavorites() {
		ArrayList<RadioChannel> list = new ArrayList<RadioChannel>();
		for(RadioChannel c : channels) {
			if(c.isFavorite) {
				list.add(c);
			}
		}
		
		return list;
	}
	
	/**
	 * Steps forward with wraparound: for ids [5, 7, 9] and cId 9, index 2 is last, so id 5 comes
	 * back. An id not in the list yields the first entry, and an empty list yields null.
	 */
	public RadioChannel getNextChannel(int cId, ArrayList<RadioChannel> list) {
		if(list.size() == 0)
			return null;
		
		for(int i = 0; i < list.size(); i++) {
		    if(list.get(i).id == cId) {
		        return (i < list.size() - 1) ? list.get(i + 1) : list.get(0);
		    }
		}
        return list.get(0);
	}
	
	public RadioChannel getNextChannel(RadioChannel channel, boolean isFavorite) {
		// In favorite mode, a channel that is no longer a favorite is not found, so the first
		// favorite is returned.
		return getNextChannel(channel.id, isFavorite ? getFavorites() : channels);
	}
	
	/**
	 * Mirrors getNextChannel: for ids [5, 7, 9] and cId 5 it wraps to 9, and an unknown id still
	 * gives the first entry.
	 */
	public RadioChannel getPrevChannel(int cId, ArrayList<RadioChannel> list) {
		if(list.size() == 0)
			return null;
		
		for(int i = 0; i < list.size(); i++) {
		    if(list.get(i).id == cId) {
		        return (i > 0) ? list.get(i - 1) : list.get(list.size() - 1);
		    }
		}
        return list.get(0);
	}
	
	public RadioChannel getPrevChannel(RadioChannel channel, boolean isFavorite) {
		return getPrevChannel(channel.id, isFavorite ? getFavorites() : channels);
	}
	
	/**
	 * In favorite mode with no favorites the result is null.
	 */
	public RadioChannel getRandomChannel(boolean isFavorite, RadioChannel currentChannel) {
		RadioChannel nChannel = null;
		if(isFavorite) {
			ArrayList<RadioChannel> fList = getFavorites();
			if(fList.size() > 0) {
				Random r = new Random();
				nChannel = fList.get(r.nextInt(fList.size()));
			}
		} else {
			Random r = new Random();
			nChannel = channels.get(r.nextInt(channels.size()));
		}
		
		// Compares by reference. A pick equal to the current channel is replaced by the next entry
		// in the same list, so a list of two or more distinct ids never returns the current one.
		if(currentChannel == nChannel && nChannel != null) {
			nChannel = getNextChannel(nChannel, isFavorite);
		}
		
		return nChannel;
	}
	
	public void removeChannel(RadioChannel channel) {
		// Removes by the list's equals; the change reaches the playlist file only on a later save.
		customChannels.remove(channel);
		buildList();
	}
	
	/**
	 * Writes custom channels, song history and favorites, each to its own cache file; each writer
	 * catches its own errors, so one failing does not stop the others.
	 */
	public void save() {
		saveCustomChannels();
		saveSongs();
	    saveFavorites();
	}

	public void saveFavorites() {
	    XmlSerializer serializer = Xml.newSerializer();

	    StringWriter writer = new StringWriter();
	    try {
	        serializer.setOutput(writer);
	        serializer.startDocument("UTF-8", true);

	        serializer.startTag("", "favorites");

	        // Favorites are taken from channels, so only channels in the merged list are saved.
	        // Both id and title are written, and loadFavorites uses the title when it is present.
	        for (RadioChannel c : channels) {
	            if (c.isFavorite) {
	                serializer.startTag("", "favorite");
	                serializer.attribute("", "id", String.valueOf(c.id));
	                serializer.attribute("", "title", String.valueOf(c.title));
	                serializer.endTag("", "favorite");
	            }
	        }

	        serializer.endTag("", "favorites");

	        serializer.endDocument();
	        FileUtils.writeFile(writer.toString(), MyApp.get().getCacheDir() + "favorites.xml");
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	public void saveSongs() {
		XmlSerializer serializer = Xml.newSerializer();

		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "songlist");

			// The whole history is written newest first, so a reload keeps the same order.
			for(SongItem si : songList) {
				serializer.startTag("", "song");
				serializer.attribute("", "title", si.title);
				serializer.attribute("", "track", si.track);
				serializer.attribute("", "station", si.station);
				serializer.attribute("", "time", si.time);
				serializer.attribute("", "isFavorite", String.valueOf(si.isFavorite));
				serializer.endTag("", "song");
			}

			serializer.endTag("", "songlist");

			serializer.endDocument();
			FileUtils.writeFile(writer.toString(), MyApp.get().getCacheDir() + "songlist.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void setFavorite(String title) {
		// Marks only the first channel whose title matches ignoring case; later channels with the
		// same title stay unchanged.
		for(RadioChannel channel : channels) {
			if (channel.title.equalsIgnoreCase(title)) {
				channel.isFavorite = true;
				break;
			}
		}
	}
}
