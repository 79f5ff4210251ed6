/*
 * Builds '#'-separated text requests for a server protocol and parses the server's answers into
 * WaypointBatch arrays that go to a MapController. Most builders start with formatHeader, which
 * carries the shared sequence counter, and then advance that counter. They also read global
 * settings through MainScreenManager and the MapView zoom fields. Responses enter through
 * handleResponse, which stores the response length in a thread-local that checkCount uses to cap
 * counts read from the data. parseResponse then reads the header, works through session and status
 * records, and picks a parser by looking up the command code in the table the constructor builds.
 * parseHeader can replace clientId, which buildLoginRequest sends.
 */
package unnamed;

import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * One instance holds the request counter, the client id, the via count and the command table;
 * builders and parsers read and write these fields without locking, apart from the clientId write
 * in parseHeader.
 */
public final class LlpManager {

	public LlpManager(MapController handler) {
		this.handler = handler;
		// The table must be filled before any response arrives, because parseResponse looks up
		// every command in it.
		initCommandCodes();
	}

	/**
	 * Parses a response from the server and passes the result to the handler
	 * 
	 * @param response
	 */
	public final void handleResponse(byte[] response, int status, int requestType) {
		// array stays null when the status is not 200 or parsing throws, and dispatch is still
		// called with that null, so the handler hears about every response, failed or not.
		WaypointBatch[] array = null;
		if (status == 200) {
			try {
				RecordParser parser = new RecordParser(response);
				// Recorded per thread so that checkCount, called from the static parsers, can
				// reject counts larger than this response's byte length; for example, a 300-byte
				// response announcing 5000 entries throws instead of allocating 5000 slots.
				responseLength.set(new Integer(response.length));
				// The first field comes before the header that parseHeader reads, so it is skipped
				// here.
				parser.skipFields(1);
				array = parseResponse(parser, requestType);
			} catch (Exception e) {
				Logger.errorWithException(this, "handle response", e);
			}
		}
		handler.dispatch(array, requestType);
	}

	/**
	 * Sends request for data to start guidance
	 * 
	 * @param dest
	 * @param x
	 * @param y
	 * @param dir
	 * @return
	 */
	public final KeyedBlob buildGoRequest(Address dest, int x, int y, int dir) {
		StringBuffer go = new StringBuffer();

		// Two-block form: when dir is 0 and the walker has a previous offset, the request carries
		// two header blocks with the same sequence value. The first block sends prevOffset and the
		// second sends dir. Otherwise one block sends dir.
		if (dir == 0 && MainScreenManager.getInstance().settings.walker.prevOffset != 0) {
			go.append("RQGO#2#");
			go.append(formatHeader(sequence, "", "", (byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			go.append(0);
			go.append("#");
			go.append(MainScreenManager.getInstance().settings.walker.prevOffset);
			go.append("#");
			go.append("2#");
			go.append(formatHeader(sequence, "", "", (byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			go.append(0);
			go.append("#");
			go.append(dir);
			go.append("#");
			go.append(0);
			go.append("#");
		} else {
			go.append("RQGO#1#");
			go.append(formatHeader(sequence, "", "", (byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			go.append(0);
			go.append("#");
			go.append(dir);
			go.append("#");
			go.append(0);
			go.append("#");
		}
		// The tail is shared by both forms: x, y, two empty fields, the constant 2 and the
		// serialized destination.
		go.append(x);
		go.append("#");
		go.append(y);
		go.append("#");
		go.append("");
		go.append("#");
		go.append("");
		go.append("#");
		go.append("2#");
		// The serialized destination is appended as is, with no separator added here.
		go.append(dest.serialize(false));
		// As a side effect, the destination's field 1 becomes the country in the handler's game
		// settings.
		handler.gameSettings.country = dest.getField(1);
		// Advanced only after both header blocks are written, so both blocks carry the same
		// number.
		sequence++;
		return new KeyedBlob(go.toString());
	}

	/**
	 * Queues up requests to the server, then sends them in a batch
	 * 
	 * @param items
	 * @param count
	 * @return
	 */
	public final int sendQueuedItems(ViewState[] items, int count) {
		// Sends ViewState items in batches of at most count. It uses passes with rising percent
		// thresholds, so lower-percent items are sent first. An item is eligible when it is
		// selected, enabled and has type 0. Each item that is sent is switched to type 1. Example:
		// with count 2 and eligible percents 3, 8 and 40, pass 5 takes 3 and pass 9 takes 8 and
		// flushes a batch of two. Pass 50 then takes 40 and flushes a batch of one. The method
		// returns 3.
		int bufLen = 0;
		StringBuffer inq = new StringBuffer("#");
		int itemsAdded = 0;
		// Holds the ids of the current batch; it is handed to the KeyedBlob on flush, so a fresh
		// array is made for the next batch.
		long[] ids = new long[count];
		// Thresholds compared with each item's percent, one pass per entry; an item above the last
		// threshold is not picked up unless the first entry is raised.
		int[] sequenceSteps = { 1, 5, 9, 13, 17, 50 };
		int itemsQueued = 0;
		// First counts the eligible items, so the flush test below can tell when the last one has
		// been added.
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				if (items[i].selected == true && items[i].enabled == true
						&& items[i].type == 0) {
					itemsQueued++;
				}
			}
		}
		// everything fits into one batch: take all priorities in the first pass
		if (itemsQueued <= count) {
			// With 100 as the first threshold, the first pass takes every eligible item whose
			// percent is at most 100, in array order.
			sequenceSteps[0] = 100;
		}
		int idx = 0;
		for (int i = 0; i < sequenceSteps.length; i++) {
			for (int j = 0; j < items.length; j++) {
				if (items[j] != null) {
					if (items[j].selected == true && items[j].enabled == true
							&& items[j].type == 0 && items[j].percent <= sequenceSteps[i]) {
						// buildNavStep writes this sequence value into the item's count, and the
						// increment on the next lines gives each item in a batch its own step
						// number.
						inq.append(buildNavStep(items[j], sequence));
						// Marking the item as sent keeps later passes from adding it again, so
						// itemsAdded can reach itemsQueued exactly.
						items[j].type = 1;
						sequence += 1;
						bufLen++;
						itemsAdded++;
						ids[idx++] = items[j].id;
					}
				}
				// A batch is flushed when it is full, when every queued item has been added, or when
				// the last pass ends. The bufLen check keeps an empty batch from being sent.
				if (bufLen == count
						|| ((itemsQueued == itemsAdded || (i == sequenceSteps.length - 1 && j == items.length - 1)) && bufLen > 0)) {
					// Both inserts go at position 0, so the command ends up first. The batch
					// starts as "RQMA#" + bufLen + "#" + steps; each step ends with FINE#, and
					// five '#' are appended after the last step.
					inq.insert(0, bufLen);
					inq.insert(0, "RQMA#");
					inq.append("#").append("#").append("#").append("#")
							.append("#");
					KeyedBlob b = new KeyedBlob(inq.toString());
					b.values = ids;
					handler.enqueue(b);
					// Reset to the single leading '#' that the next batch's count is inserted in
					// front of.
					inq.setLength(0);
					inq.append("#");
					idx = 0;
					bufLen = 0;
					ids = new long[count];
				}
				// This break leaves only the inner loop. Later passes find no eligible items, and
				// bufLen is 0, so nothing else is sent. With no eligible items at all, the first
				// check already breaks, nothing is enqueued and 0 is returned.
				if (itemsQueued == itemsAdded)
					break;
			}
		}
		return itemsAdded;
	}

	/**
	 * Builds an RQII information request for the given item.
	 * 
	 * @param p
	 * @param cmd
	 * @return
	 */
	public final KeyedBlob buildInquiryRequest(LayoutWalker p, int cmd) {
		// Builds an RQII request whose header density is the walker depth from p. It then adds a
		// body chosen by cmd: 2 sends the head position, 3 sends the serialized head, and any
		// other value adds nothing at that point. Optional fields 14 to 17 and field 12 of the
		// head close the request.
		StringBuffer inq = new StringBuffer();
		// Same two-block rule as buildGoRequest: an offset of 0 together with a previous walker
		// offset gives "RQII#2#", with prevOffset in the first block and p.offset in the second.
		if (p.offset == 0
				&& MainScreenManager.getInstance().settings.walker.prevOffset != 0) {
			inq.append("RQII#2#");
			inq.append(formatHeader(sequence, String.valueOf(p.depth),
							"", (byte) MapView.zoomModeCurrent,
							(byte) MapView.zoomBias));
			inq.append(MainScreenManager.getInstance().settings.walker.prevOffset);
			inq.append("#");
			inq.append("2#");
			inq.append(formatHeader(sequence, String.valueOf(p.depth),
							"", (byte) MapView.zoomModeCurrent,
							(byte) MapView.zoomBias));
			inq.append(p.offset);
			inq.append("#");
			inq.append("0#");

		} else {
			inq.append("RQII#1#");
			inq.append(formatHeader(sequence, String.valueOf(p.depth),
							"", (byte) MapView.zoomModeCurrent,
							(byte) MapView.zoomBias));
			inq.append(p.offset);
			inq.append("#");
			inq.append("0#");
		}
		// Fields common to both forms: cursor, bound and fixed flags, then the empty fields before
		// the cmd-specific part.
		inq.append(p.cursor);
		inq.append("#");
		inq.append(p.bound);
		inq.append("#");
		inq.append(1);
		inq.append("#");
		inq.append(0);
		inq.append("#");
		inq.append("");
		inq.append("#");
		inq.append("");
		inq.append("#");
		inq.append(1);
		inq.append("#");
		switch (cmd) {
		case 0x02:
			inq.append(1);
			inq.append("#");
			if (!"".equals(p.head.getField(11))) {
				// The id is parsed and written back, so "007" goes out as 7; a non-numeric field
				// 11 throws NumberFormatException out of this method.
				int poiID = Integer.parseInt(p.head.getField(11));
				inq.append(poiID + "");
			}
			inq.append("#");
			inq.append(1);
			inq.append("#");
			inq.append((byte) MapView.zoomBias);
			inq.append("#");
			inq.append((byte) MapView.zoomModeCurrent);
			inq.append("#");
			// Two empty fields come before the longitude, latitude, zone and hemisphere of the
			// head's position.
			inq.append("#");
			inq.append("#");
			inq.append(p.head.subAddress.lon);
			inq.append("#");
			inq.append(p.head.subAddress.lat);
			inq.append("#");
			inq.append(p.head.subAddress.getZone());
			inq.append("#");
			// The hemisphere is sent as 0 for north and 1 for south.
			if (p.head.subAddress.isNorth()) {
				inq.append("0");
				inq.append("#");
			} else {
				inq.append("1");
				inq.append("#");
			}
			break;
		case 0x03:
			inq.append(2);
			inq.append("#");
			if (p.head.getField(3).length() > 0) {
				// Clears field 13 on the caller's head object whenever field 3 has text, so the
				// change remains after this request is built.
				p.head.setField(13, "");
			}
			inq.append(p.head.serialize(false));
			break;
		}
		inq.append(0);
		inq.append("#");
		inq.append(1);
		inq.append("#");
		// The null check comes first, so a head without field 14 sends the single flag 0 instead
		// of the four-field block.
		if (p.head.getField(14) != null && !p.head.getField(14).equals("")) {
			inq.append(1);
			inq.append("#");
			inq.append(p.head.getField(14));
			inq.append("#");
			inq.append(p.head.getField(15));
			inq.append("#");
			inq.append(p.head.getField(16));
			inq.append("#");
			inq.append(p.head.getField(17));
			inq.append("#");
		} else {
			inq.append(0);
			inq.append("#");
		}
		// Field 12 holds the name that parseStationList stores for a result; three empty fields
		// end the request.
		inq.append(p.head.getField(12));
		inq.append("#");
		inq.append("");
		inq.append("#");
		inq.append("");
		inq.append("#");
		inq.append("");
		inq.append("#");
		sequence++;
		return new KeyedBlob(inq.toString());
	}

	/**
	 * Builds a request for detailed Information about a POI
	 * 
	 * @param item
	 * 
	 * @param index
	 * @return
	 */
	public final KeyedBlob buildPoiRequest(MenuRecord item, int index) {
		// A null item returns null without consuming a sequence number.
		if (item == null)
			return null;
		StringBuffer inq = new StringBuffer();

		// A non-zero index selects the two-block form, with index in the first block and 0 in the
		// second; index 0 gives one block that carries 0.
		if (index != 0) {
			inq.append("RQII#2#");
			// Field 22 is used as the header density; parseStationList fills it with the walker
			// depth when it creates each MenuRecord.
			inq.append(formatHeader(sequence, item.getField(22), "",
							(byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			inq.append(index);
			inq.append("#");
			inq.append("2#");
			inq.append(formatHeader(sequence, item.getField(22), "",
							(byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			inq.append(0);
			inq.append("#");
			inq.append("0#");
		} else {
			inq.append("RQII#1#");
			inq.append(formatHeader(sequence, item.getField(22), "",
							(byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			inq.append(index);
			inq.append("#");
			inq.append("0#");
		}

		inq.append("0");
		inq.append("#");
		inq.append("1");
		inq.append("#");
		inq.append("1#");
		inq.append("0#");
		inq.append("");
		inq.append("#");
		inq.append("");
		inq.append("#");
		inq.append("1#");
		inq.append("2#");
		// The item is serialized without an added separator, followed by the fixed flags 0, 1, 1
		// and three empty fields.
		inq.append(item.serialize(false));
		inq.append("0#");
		inq.append("1#");
		inq.append("1#");
		inq.append("");
		inq.append("#");
		inq.append("");
		inq.append("#");
		inq.append("");
		inq.append("#");
		// An empty field 17 is sent as 0; parseStationList fills field 17 from the fourth trailing
		// string of each result.
		if (TextUtils.isEmpty(item.getField(17))) {
			inq.append(0);
		} else {
			inq.append(item.getField(17));
		}
		inq.append("#");
		inq.append(12);
		inq.append("#");
		inq.append("");
		inq.append("#");
		// Field 21 is the ID string that parseStationList reads for each result.
		inq.append(item.getField(21));
		inq.append("#");
		inq.append("2#");
		sequence++;
		return new KeyedBlob(inq.toString());
	}

	/**
	 * Builds an RQII request for a hotlink
	 * 
	 * @param hotlink
	 * 
	 * @return
	 */
	public final KeyedBlob buildTextRequest(String hotlink, String desc,
			String address, int cmd) {
		// Unlike the other two-form builders, both branches here append a single header block with
		// the hotlink as density; only the leading count differs, 2 when cmd is non-zero.
		StringBuffer req = new StringBuffer();
		if (cmd != 0) {
			req.append("RQII#2#");
			req.append(formatHeader(sequence, hotlink, "",
							(byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			req.append(0);
			req.append("#");
			req.append("0#");
		} else {
			req.append("RQII#1#");
			req.append(formatHeader(sequence, hotlink, "",
							(byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			req.append(0);
			req.append("#");
			req.append("0#");
		}
		req.append(-1);
		req.append("#");
		req.append(-1);
		req.append("#");
		req.append(0);
		req.append("#");
		req.append(0);
		req.append("#");
		// desc and address are inserted as they are, so a '#' inside either would be read as a
		// field separator.
		req.append(desc);
		req.append("#");
		req.append(address);
		req.append("#");
		req.append("#");
		req.append("#");
		req.append("#");
		sequence++;
		return new KeyedBlob(req.toString());
	}

	public final KeyedBlob buildCodeRequest(int[] array, Hashtable h) {
		// Writes the number of codes, then for each code the code itself and its value from h.
		// Codes 33 and 41 get a language prefix and code 58 a device id prefix, each joined with
		// '_'.
		StringBuffer req = new StringBuffer();
		req.append("RQRS").append("#");
		req.append(array.length);
		req.append("#");

		GameSettings e = MainScreenManager.getInstance().settings.gameSettings;

		for (int i = 0; i < array.length; i++) {
			req.append(array[i]);
			req.append("#");
			try {
				switch (array[i]) {
				case 33:
				case 41:
					req.append(e.getLanguage()).append("_");
					break;
				case 58:
					String devId;
					// An empty account device id falls back to Settings.getDeviceId().
					if (TextUtils.isEmpty(e.deviceId))
						devId = Settings.getDeviceId();
					else
						devId = e.deviceId;
					req.append(devId).append("_");
					break;
				}
				// A code missing from h makes Hashtable.get return null, which StringBuffer.append
				// writes as the text null.
				req.append(h.get(new Integer(array[i])));
			} catch (NoSuchElementException nsee) {
				nsee.printStackTrace();
			}
			// The separator is appended after every code, even one whose value lookup failed.
			req.append("#");
		}
		sequence++;
		return new KeyedBlob(req.toString());
	}

	/**
	 * Builds a request for authentication
	 * 
	 * @return
	 */
	public final String buildLoginRequest() {
		// Returns plain text rather than a KeyedBlob and leaves sequence unchanged. The text holds
		// two records, each opened by "$$": RQMR with account fields and keys, and RQAP with two
		// constants. A final "$$" closes the text.
		StringBuffer auth = new StringBuffer();
		GameSettings e = MainScreenManager.getInstance().settings.gameSettings;

		auth.append("$$");
		auth.append("RQMR#");
		auth.append("3.32#");
		auth.append("3.4#");
		// Language, country, slot, user name and alias are read from the global game settings at
		// build time.
		auth.append(e.getLanguage()).append("#");
		auth.append(e.country).append("#");
		auth.append(e.slot).append("#");
		auth.append(e.userName).append("#");
		auth.append(e.alias).append("#");
		// empty fields
		auth.append("#");
		auth.append("#");
		// keys
		auth.append(ServerKeys.cacheKeyPrefix);
		auth.append(ServerKeys.versionedKeyPrefix);
		auth.append("1#");
		auth.append("1#");
		// clientId is "999" until parseHeader reads a new value from a response that asks for
		// authentication.
		auth.append(clientId);
		auth.append("#");
		// some empty fields
		auth.append("");
		auth.append("#");
		auth.append("");
		auth.append("#");
		auth.append("$$");
		auth.append("RQAP#");
		auth.append("1");
		auth.append("#");
		auth.append("2");
		auth.append("#");
		auth.append("$$");
		return auth.toString();
	}

	/**
	 * Builds Segment Details for a route request
	 * 
	 * @param vs
	 *            ViewState, may be null
	 * @return String
	 */
	private String buildSegmentDetail(ViewState vs, GeoPoint oPoint,
			GeoPoint dPoint, int endRef, int stopRef, int index, int byteLen,
			int mode, int azimuth, int coordSource) {
		// Builds the route body for buildRouteOrder; the only call in this class passes a null
		// ViewState, so the increment and the ViewState fields are not used by it.
		StringBuffer detail = new StringBuffer();
		if (vs != null)
			sequence++;
		if (vs != null) {
			detail.append(vs.scale);
			detail.append("#");
		} else {
			detail.append("");
			detail.append("#");
		}
		// With extended options the flags value is sent 3 higher, for example flags 2 goes out as
		// 5.
		if (MainScreenManager.getInstance().settings.extendedOptions) {
			detail.append(MainScreenManager.getInstance().settings.gameSettings.flags + 3);
		} else {
			detail.append(MainScreenManager.getInstance().settings.gameSettings.flags);
		}
		detail.append("#");
		// Mode 0 writes 2 and any other mode writes 3; the raw mode is also sent a few fields
		// later.
		if (mode == 0) {
			detail.append("2#");
		} else {
			detail.append("3#");
		}
		detail.append(MainScreenManager.getInstance().settings.gameSettings.bonus);
		detail.append("#");
		detail.append(MainScreenManager.getInstance().settings.gameSettings.coins);
		detail.append("#");
		detail.append(3);
		detail.append("#");
		detail.append(MainScreenManager.getInstance().settings.gameSettings.difficulty).append("#");
		detail.append(MainScreenManager.getInstance().settings.gameSettings.timeoutSeconds).append("#");
		detail.append(mode);
		detail.append("#");
		detail.append(MainScreenManager.getInstance().settings.gameSettings.getLanguage());
		detail.append("#");
		detail.append(-1);
		detail.append("#");
		detail.append("1#");
		detail.append(azimuth);
		detail.append("#");
		detail.append("1#");
		// Origin and destination are written by GeoPoint.format using the current zoom mode and
		// bias as bytes, with no separator added here.
		detail.append(oPoint.format((byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
		detail.append("1#");
		detail.append("-1");
		detail.append("#");
		detail.append("1#");
		detail.append(dPoint.format((byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));

		boolean hasGeometry = (mode == 0);
		// Geometry fields are sent only for mode 0. With a non-zero byteLen they describe a data
		// slice by index and length; otherwise they describe the current ViewState position, or
		// nothing when vs is null.
		if (hasGeometry) {
			detail.append("1#");
			// A non-zero byteLen selects the data slice form: coordSource, an extra 0 when
			// coordSource is 1, then index, byteLen and 0.
			if (byteLen != 0) {
				detail.append(coordSource);
				detail.append("#");
				// coordSource 1 takes one extra 0 field before the index.
				if (coordSource == 1) {
					detail.append(0).append("#");
				}
				detail.append(index);
				detail.append("#");
				detail.append(byteLen);
				detail.append("#");
				detail.append(0);
				detail.append("#");
			} else {
				// With byteLen 0 and a null vs, only the "1#" flag is written for the geometry.
				if (vs != null) {
					detail.append(0);
					detail.append("#");
					detail.append(vs.maxWidth);
					detail.append("#");
					detail.append(vs.offset);
					detail.append("#");
					detail.append(vs.leftCell.format(
							(byte) MapView.zoomModeCurrent,
							(byte) MapView.zoomBias));
				}
			}
		} else {
			detail.append("0#");
		}
		// The stop prefix goes into the first slot for mode 1 and into the second slot for
		// mode 0. Each unused slot is "0#".
		if (stopRef != 0 && mode == 1) {
			detail.append(buildPrefix("1#", endRef, stopRef));
		} else {
			detail.append("0#");
		}
		if (stopRef != 0 && mode == 0) {
			detail.append(buildPrefix("0#", endRef, stopRef));
		} else {
			detail.append("0#");
		}
		return detail.toString();
	}

	/**
	 * Produces the fixed stop block. For example, end "1#", endRef 4 and stopRef 7 give
	 * "1#1#1##4#7#3#".
	 */
	private static String buildPrefix(String end, int endRef, int stopRef) {
		StringBuffer prefix = new StringBuffer();
		prefix.append("1#");
		prefix.append(end);
		prefix.append("1#");
		prefix.append("#");
		prefix.append(endRef);
		prefix.append("#");
		prefix.append(stopRef);
		prefix.append("#");
		prefix.append("3#");
		return prefix.toString();
	}

	/**
	 * Builds a reroute request
	 * 
	 * @param oPoint
	 * @param dPoint
	 * @param endRef
	 * @param stopRef
	 * @param option
	 * @param mode
	 * @param azimuth
	 * @param coordSource
	 * @param index
	 * @param byteLen
	 * @return
	 */
	public final KeyedBlob buildRouteOrder(GeoPoint oPoint, GeoPoint dPoint,
			int endRef, int stopRef, int option, int mode, int azimuth,
			int coordSource, int index, int byteLen) {
		// Builds an RQRO request: a header, the option, and the segment detail for the two points.
		StringBuffer segmCont = new StringBuffer();
		// This check reads the previous offset of keyValue rather than the walker used by the
		// other builders. Option 0 with a set offset gives two blocks, the first carrying that
		// offset and the second the option.
		if (option == 0 && MainScreenManager.getInstance().settings.keyValue.prevOffset != 0) {
			segmCont.append("RQRO#2#");
			segmCont.append(formatHeader(sequence, "", "",
							(byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			segmCont.append(MainScreenManager.getInstance().settings.keyValue.prevOffset);
			segmCont.append("#");
			segmCont.append("2#");
			segmCont.append(formatHeader(sequence, "", "",
							(byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			segmCont.append(option);
			segmCont.append("#");
			segmCont.append("0#");
		} else {
			segmCont.append("RQRO#1#");
			segmCont.append(formatHeader(sequence, "", "",
							(byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
			segmCont.append(option);
			segmCont.append("#");
			segmCont.append("0#");
		}
		segmCont.append(buildSegmentDetail(null, oPoint, dPoint, endRef,
				stopRef, index, byteLen, mode, azimuth, coordSource));

		// Advanced once per route order, after both blocks and the detail are built.
		sequence++;
		return new KeyedBlob(segmCont.toString());
	}

	/**
	 * Builds a request to indicate a navigation position
	 * 
	 * @param vs
	 * @param step
	 * @return
	 */
	private String buildNavStep(ViewState vs, int step) {
		// Builds one navigation step for sendQueuedItems, using the step passed in rather than the
		// sequence counter, so the caller controls numbering.
		StringBuffer navstep = new StringBuffer();
		navstep.append(formatHeader(step, "", "", (byte) MapView.zoomModeCurrent,
				(byte) MapView.zoomBias));
		// Stores the step number on the ViewState itself, so the caller's item records which step
		// it was sent under.
		vs.count = step;
		navstep.append(1);
		navstep.append("#");
		navstep.append((byte) MapView.zoomBias);
		navstep.append("#");
		navstep.append((byte) MapView.zoomModeCurrent);
		navstep.append("#");
		navstep.append("");
		navstep.append("#");
		navstep.append("");
		navstep.append("#");
		int xPos = vs.leftCell.lon;
		int yPos = vs.leftCell.lat;
		// wrap x into the range -180000000..180000000
		if (MapView.zoomModeCurrent == 5) {
			if (xPos > 180000000) {
				xPos -= 360000000;
			} else if (xPos < -180000000) {
				xPos += 360000000;
			}
		}
		navstep.append(xPos);
		navstep.append("#");
		navstep.append(yPos);
		navstep.append("#");
		navstep.append(vs.leftCell.getZone());
		navstep.append("#");
		// The hemisphere is encoded the same way as in buildInquiryRequest, 0 for north.
		navstep.append((vs.leftCell.isNorth()) ? "0" : "1");
		navstep.append("#");
		navstep.append(vs.maxWidth);
		navstep.append("#");
		navstep.append(vs.offset);
		navstep.append("#");
		navstep.append(vs.cityId);
		navstep.append("#");
		navstep.append(vs.zoomMode);
		navstep.append("#");
		// Defaults used for vector maps or when JPEG is unsupported; the override below changes
		// all three together.
		int navOutput = 1;
		int autoZoom = 8;
		String zoom = "";
		// The override applies only to a map type other than vector (zoomMode non-zero) on a device
		// that decodes JPEG. In that case 0, 24 and "75" replace 1, 8 and "".
		if (vs.zoomMode != 0) {
			if (MainScreenManager.getInstance().settings.jpegSupported) {
				navOutput = 0;
				autoZoom = 24;
				zoom = "75";
			}
		}
		navstep.append(navOutput);
		navstep.append("#");
		navstep.append(autoZoom);
		navstep.append("#");
		navstep.append("");
		navstep.append("#");
		navstep.append(zoom);
		navstep.append("#");
		// a request is pending when it has been sent but has no result yet
		boolean pendingRequest = false;
		// All three conditions are needed: keyValue and its head must exist and its items must
		// still be null.
		if ((MainScreenManager.getInstance().settings.keyValue != null)
				&& (MainScreenManager.getInstance().settings.keyValue.head != null)
				&& (MainScreenManager.getInstance().settings.keyValue.items == null))
			pendingRequest = true;

		if (pendingRequest) {
			navstep.append("1#");
		} else {
			navstep.append("0#");
		}
		// Without keyValue the offset field is sent as 0.
		if (MainScreenManager.getInstance().settings.keyValue != null)
			navstep.append(MainScreenManager.getInstance().settings.keyValue.offset)
					.append("#");
		else
			navstep.append("0").append("#");
		navstep.append("0#");
		navstep.append("0#");
		// navigation step end
		navstep.append("FINE#");

		return navstep.toString();
	}

	/**
	 * Parses the response from the server
	 * 
	 * @param parser
	 * @param requestType
	 * @return
	 */
	private WaypointBatch[] parseResponse(RecordParser parser, int requestType) {
		// Always returns an array. If no parser ran, or the one that ran threw, its single slot
		// stays null.
		WaypointBatch[] payload = new WaypointBatch[1];
		try {
			/**
			 * check for header
			 */
			payload[0] = parseHeader(parser);
			// A non-null header result means an error header or an unreadable one, and nothing
			// after it is parsed.
			if (payload[0] != null) {
				return payload;
			}

			String command = parser.readCommand();

			// Session and status records can come in any number before the real command, and the
			// comparison ignores case.
			while (command.equalsIgnoreCase("rsse")
					|| command.equalsIgnoreCase("rsap")) {

				if (command.equalsIgnoreCase("rsap")) {
					payload[0] = checkStatus(parser);
					if (payload[0] != null) {
						return payload;
					}
				} else {
					// parseSessionAck always returns null after dispatching to the settings, so
					// the loop goes on to the next command.
					payload[0] = parseSessionAck(parser);
					if (payload[0] != null)
						return payload;
				}
				command = parser.readCommand();
			}

			// get command code
			Integer code = (Integer) commandCodes.get(command);
			// commandCodes keys are upper case and Hashtable lookups are case-sensitive. An
			// unknown or lower-case command therefore gives null, and the NullPointerException it
			// causes is caught below, returning the null payload.
			switch (code.intValue()) {

			case 3:
				return parseMultiResponse(parser);

			case 4:
			case 20:
				return parseRouteGroupList(parser);

			case 6:
				payload[0] = parseRouteBlock(parser);
				break;

			case 7:
				payload[0] = parseProgress(parser, requestType);
				break;

			case 9:
				// Request type 26 selects the stop list parser; every other request type that
				// receives this command gets the station list parser.
				if (requestType == 26) {
					payload[0] = parseStopList(parser);
				} else {
					payload[0] = parseStationList(parser);
				}
				break;

			case 10:
				payload[0] = parseRouteGroup(parser);
				break;

			case 17:
				return parseTextLines(parser);

			// Mapped codes without a case, such as 1 for RSMR, return the payload with a null
			// slot.
			default:
				break;
			}

		} catch (TokenConversionException e) {
			Logger.errorWithException(this, "LLPError Occured", e);
		} catch (Exception e) {
			Logger.errorWithException(this, "an Error Occured", e);
		}
		return payload;
	}

	/**
	 * Skips two fields and splits the next int into its last two decimal digits and the rest; for
	 * example, 1203 becomes 3 and 12. The pair is sent straight to the settings with request type
	 * -1.
	 */
	private static WaypointBatch parseSessionAck(RecordParser parser)
			throws TokenConversionException {
		parser.skipFields(2);
		int flags = parser.readInt();

		IntPair intPair = new IntPair(flags % 100, flags / 100);

		MainScreenManager.getInstance().settings.dispatch(
				new WaypointBatch[] { new WaypointBatch(6, new CommandHandler[] { intPair }, null) }, -1);
		return null;
	}

	/**
	 * Status 0 reads a NamedRange from the stream. Any other status reads an int and splits it
	 * like parseSessionAck, so 250 gives 50 and 2.
	 */
	private static WaypointBatch parseRouteBlock(RecordParser parser)
			throws TokenConversionException {
		parser.skipFields(2);
		int status = parser.readInt();
		if (status == 0) {
			NamedRange range = new NamedRange(parser);
			return new WaypointBatch(6, null, range);
		} else {
			int i = parser.readInt();
			IntPair intPair = new IntPair(i % 100, i / 100);
			return new WaypointBatch(6, new CommandHandler[] { intPair }, null);
		}
	}

	/**
	 * Formats the header that other methods prepend to their requests
	 * 
	 * @param t
	 * @param density
	 * @param dir_off
	 * @param x
	 * @param y
	 * @return formatted header
	 */
	private static String formatHeader(int t, String density, String dir_off,
			byte x, byte y) {
		// Produces five '#'-terminated fields. The byte arguments print as signed numbers, so a
		// zoom value of 200 cast to byte goes out as -56. Example: t 5, density "3", empty
		// dir_off, x 2, y 0 give "5#3##2#0#".
		StringBuffer header = new StringBuffer();
		header.append(t);
		header.append("#");
		header.append(density);
		header.append("#");
		header.append(dir_off);
		header.append("#");
		header.append(x);
		header.append("#");
		header.append(y);
		header.append("#");
		return header.toString();
	}

	/**
	 * Returns null, meaning continue, only when skipFields reports 2 fields skipped; otherwise it
	 * returns a type 2 batch with code 101.
	 */
	private static WaypointBatch checkStatus(RecordParser p) {
		if (p.skipFields(2) == 2)
			return null;
		return new WaypointBatch(2, null, new NamedRange(101, -1, ""));
	}

	/**
	 * Reads one entry of a multi response into array[i] as a type 3 batch. Response code 0 leaves
	 * the ViewState at its defaults and carries a NamedRange; any other code fills the position,
	 * optional backup, city, zoom mode, scale, text and data bytes.
	 */
	private static int parseWaypointEntry(RecordParser parser, WaypointBatch[] array, int i) throws Exception{
		ViewState vs = new ViewState();
		vs.count = parser.readInt();
		int response_code = parser.readInt();
		NamedRange range = null;
		if (response_code == 0) {
			range = new NamedRange(parser);
		} else {
			vs.leftCell.set(new GeoPoint(parser));

			int locType = parser.readInt();
			// The backup point is read only when the location type is 1; otherwise no fields are
			// consumed for it.
			if (locType == 1) {
				vs.backup = new GeoPoint(parser);
			}
			parser.skipFields(2);

			// city and street
			vs.cityId = parser.readInt();
			vs.zoomMode = parser.readInt();

			parser.skipFields(1);
			parser.skipFields(1);

			// A non-numeric scale throws NumberFormatException, which parseMultiResponse catches,
			// dropping the whole response.
			vs.scale = Float.parseFloat(parser.readString());

			parser.skipFields(5);
			vs.text = parser.readString();
			// The byte count is checked against the response length before the data is read.
			int size = checkCount(parser.readInt());
			vs.data = new byte[size];
			vs.data = parser.readBytes(size);
		}
		array[i] = new WaypointBatch(3, new ViewState[] { vs }, range);
		return 1;
	}

	/**
	 * Parsing continues after every response code. Code 0 reads a NamedRange, 1 sets (-1, -1,
	 * null) and any other code sets (10, -1, null). If an exception happens later, a type 10 batch
	 * with only that range is returned, and the range is null when the failure came before it was
	 * set.
	 */
	private static WaypointBatch parseRouteGroup(RecordParser parser) {
		NamedRange range = null;
		try {
			parser.readInt();
			int units = parser.readInt();
			int includeTreeObject = parser.readInt();
			int responseCode = parser.readInt(); // error code
			if (responseCode == 0) {
				range = new NamedRange(parser);
			} else if (responseCode == 1) {
				range = new NamedRange(-1, -1, null);
			} else {
				range = new NamedRange(10, -1, null);
			}

			parser.readInt();
			parser.readInt();

			int count = parser.readInt();
			int b = parser.readInt();
			Address dest = null;
			if (b == 1) {
				dest = new Address(parser);
			}
			b = parser.readInt();
			GeoPoint location = null;
			if (b == 1) {
				location = new GeoPoint(parser);
			}
			Address[] addr;

			// A zero count still gives a one-slot array, which the block below fills from the
			// destination and the location.
			int n = checkCount(parser.readInt());
			if (n > 0) {
				addr = new Address[n];
				for (int j = 0; j < addr.length; j++) {
					addr[j] = new Address(parser);
				}
			} else
				addr = new Address[1];

			// no addresses in the list: build one from the destination and
			// the location, missing fields are taken from the current session
			if (n == 0) {
				// With neither a destination nor a location, an empty Address is used.
				if ((dest == null) && (location == null)) {
				  dest = new Address();
				} else {
				  if (dest == null) {
					  dest = new Address();
					  Address defaultAddress = MainScreenManager.getInstance().settings.walker.head;
					  // When only a location came, the new destination takes every empty field
					  // from the walker's head address, then gets the location as its position.
					  for (int i = 0; i < Address.FIELD_COUNT; ++i) {
						  if ((dest.getField(i) == null) || (dest.getField(i).equals(""))) {
							  dest.setField(i, defaultAddress.getField(i));
						  }
					  }
				  }
				  if (location != null)
					{ dest.subAddress = location; }
				}
				addr[0] = dest;
			} else if ((n == 1) && (addr[0].subAddress == null)) {
				if (location != null) {
					addr[0].subAddress = location;
				}
			}

			// A count of 0 falls back to the array length, so an empty list reports 1.
			if (count == 0) {
				count = addr.length;
			}
			return new WaypointBatch(10, units, includeTreeObject,
			        count, addr, range);
		} catch (Exception e) {
			return new WaypointBatch(10, null, range);
		}
	}

	/**
	 * Code 0 returns a type 9 batch with just the range. Otherwise the records are read into
	 * MenuRecords and viaCount is stored on the instance. The three token exception types give an
	 * empty type 9 batch; other exceptions reach parseResponse.
	 */
	private WaypointBatch parseStationList(RecordParser parser) {
		try {
			parser.readInt();
			int units = parser.readInt();
			int includeTreeObject = parser.readInt();
			int responseCode = parser.readInt();
			NamedRange range = null;
			if (responseCode == 0) {
				range = new NamedRange(parser);
				return new WaypointBatch(9, units, includeTreeObject,
						0, null, range);
			} else if (responseCode == 1) {
				range = new NamedRange(-1, -1, null);
			} else {
				range = new NamedRange(10, -1, null);
			}

			parser.readInt();
			parser.readInt();

			viaCount = parser.readInt();
			int resultCount = checkCount(parser.readInt());

			parser.skipFields(1);
			parser.skipFields(1);
			MenuRecord[] result = new MenuRecord[resultCount];

			for (int i = 0; i < resultCount; ++i) {
				boolean isValid = true;
				result[i] = new MenuRecord();
				// Field 22 gets the walker depth, which buildPoiRequest later sends as the header
				// density for this record.
				result[i].setField(22, String
						.valueOf(MainScreenManager.getInstance().settings.walker.depth));
				// Name
				TextUtils.getInstance();
				// The escape "&dz" in names is turned back into '#'.
				String name = TextUtils.replaceAll(parser.readString(), "&dz", "#");
				result[i].setField(12, name);
				parser.skipFields(1);
				// ID
				result[i].setField(21, parser.readString());
				parser.skipFields(1);
				try {
					// With extra 2 the eight position fields are skipped and a default GeoPoint is
					// kept.
					if (MainScreenManager.getInstance().settings.walker.extra != 2) {
						result[i].subAddress = new GeoPoint(parser);
					} else {
						result[i].subAddress = new GeoPoint();
						// A details answer (extra 2) sends no usable position. Its 8 fields are
						// skipped and a default GeoPoint is used.
						parser.skipFields(8);
					}
				} catch (LlpParseException pe) {
					// A bad position only marks the record invalid. The rest of its fields are
					// still read so that the parser stays aligned for the next record.
					isValid = false;
				}
				int arrayPresent = parser.readInt();
				if (arrayPresent == 1) {
					result[i].read(parser ,false);
				}
				int size = parser.readInt();
				result[i].properties = new Hashtable();

				if (size > 0) {
					for (int m = 0; m < size; ++m) {
						String key = parser.readString();
						String value = parser.readString();
						// Only keys listed in ServerKeys.propertyKeys are kept in properties;
						// Phone and Icon are acted on whether listed or not.
						if (TextUtils.contains(ServerKeys.propertyKeys,key)) {
							result[i].properties.put(key, value);
						}
						if (key.equals("Phone")) {
							result[i].setField(20, value);
						} else if (key.equals("Icon")) {
							result[i].flagIcon();
						}
					}
				}
				// These four strings become fields 14 to 17, which buildInquiryRequest and
				// buildPoiRequest send back.
				result[i].setField(14, parser.readString());
				result[i].setField(15, parser.readString());
				result[i].setField(16, parser.readString());
				result[i].setField(17, parser.readString());
				// An invalid record leaves a null slot, so callers must expect nulls in the result
				// array.
				if (!isValid) {
					result[i] = null;
				}
			}
			return new WaypointBatch(9, units, includeTreeObject,
					viaCount, result, null);
		} catch (TokenTypeException tok1) {
			tok1.printStackTrace();
		} catch (TokenizerEndException tok) {
			tok.printStackTrace();
		} catch (LlpParseException pe) {
			pe.printStackTrace();
		}
		// empty result
		return new WaypointBatch(9, 0, 0, 0, null, null);
	}

	private static WaypointBatch parseStopList(RecordParser parser) {
		try {
			parser.readInt();
			int units = parser.readInt();
			int includeTreeObject = parser.readInt();
			int responseCode = parser.readInt();
			NamedRange range = null;
			// Only code 0 ends early; every other code is read as a list.
			if (responseCode == 0) {
				range = new NamedRange(parser);
				return new WaypointBatch(8, units, includeTreeObject,
						0, null, range);
			}

			parser.readInt();
			parser.readInt();

			int resultCount = checkCount(parser.readInt());
			MenuRecord[] result = new MenuRecord[resultCount];

			for (int i = 0; i < resultCount; ++i) {
				try {
					result[i] = new MenuRecord();
					result[i].setField(17, parser.readString());
					result[i].setField(14, parser.readString());
					int index = parser.readInt();
					// Fields 15 and 16 are overwritten on each pass. With two groups of three
					// entries, field 15 keeps the second group's name and field 16 that group's
					// last entry.
					for (int j=0; j < index; j++) {
						result[i].setField(15, parser.readString());
						int size = parser.readInt();
						for (int k=0; k < size; k++) {
							result[i].setField(16, parser.readString());
						}
					}
				} catch (Exception uhoh) {
					// A failed record keeps whatever was set and the loop goes on from wherever
					// the parser stopped.
					uhoh.printStackTrace();
				}
			}
			return new WaypointBatch(8, units, includeTreeObject,
					resultCount, result, null);
		} catch (TokenTypeException tok1) {
			tok1.printStackTrace();
		} catch (TokenizerEndException tok) {
			tok.printStackTrace();
		} catch (LlpParseException pe) {
			pe.printStackTrace();
		}
		// empty result
		return new WaypointBatch(8, 0, 0, 0, null, null);
	}
	/**
	 * Parses passed data that has Waypoint data
	 * 
	 * @param parser
	 * @return
	 */
	private WaypointBatch[] parseMultiResponse(RecordParser parser) {
		// Any exception drops entries already parsed and returns null, which parseResponse returns
		// as the whole result.
		try {
			int count = checkCount(parser.readInt());
			WaypointBatch[] array = new WaypointBatch[count];
			for (int i = 0; i < count; ++i) {
				parseWaypointEntry(parser, array, i);
			}
			return array;
		} catch (Exception tok) {
			tok.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when the header is valid and parsing should go on. A first int of 0 gives an
	 * error batch built from a string and two ints, with -1, -1 and null for any part that cannot
	 * be read. A failed int read gives code 101.
	 */
	private WaypointBatch parseHeader(RecordParser parser) {
		int firstHeaderBit;
		try {
			firstHeaderBit = parser.readInt();
		} catch (Exception e) {
			return new WaypointBatch(1, null, new NamedRange(101, -1, ""));
		}
		if (firstHeaderBit == 0) {
			int param1 = -1;
			int param2 = -1;
			String param3 = null;
			try {
				param3 = parser.readString();
				param1 = parser.readInt();
				param2 = parser.readInt();
			} catch (Exception e) {
			}
			return new WaypointBatch(1, null, new NamedRange(param1, param2, param3));
		}

		String session = parser.readString();
		// The session key from every valid header overwrites the one in the global game settings.
		MainScreenManager.getInstance().settings.gameSettings.sessionKey = session;
		parser.readString();
		parser.readString();
		parser.readString();
		parser.readString();
		int authenticationRequired;
		try {
			authenticationRequired = parser.readInt();
		} catch (Exception e) {
			return new WaypointBatch(1, null, new NamedRange(101, -1, ""));
		}
		// Only when authentication is required is a new client id read, and two more strings after
		// it are skipped.
		if (authenticationRequired == 1) {
			synchronized (this) {
				clientId = parser.readString();
			}
			parser.readString();
			parser.readString();
		}
		return null;
	}

	/**
	 * The count read here is outside the try block, so its exceptions go to parseResponse. For
	 * each group, error code 0 stores an error batch and returns at once, with later slots null. A
	 * via flag of 3 or more returns the array as it stands.
	 */
	private WaypointBatch[] parseRouteGroupList(RecordParser parser)
					throws TokenConversionException {
		System.currentTimeMillis();
		int count = 0;
		int units = 0;
		int includeTreeObject = 0;
		int vias = 0;

		WaypointBatch[] result;
		count = checkCount(parser.readInt());
		TextEntry[] waypoints = null;
		result = new WaypointBatch[count];

		GeoPoint[] geoPoints = null;
		IndexTable indexTable;
		try {

			for (int j = 0; j < count; j++) {
				new GeoPoint();
				waypoints = null;
				indexTable = new IndexTable();
				units = parser.readInt();
				includeTreeObject = parser.readInt();
				int errorCode = parser.readInt(); // error code
				if (errorCode == 0) {
					result[j] = new WaypointBatch(20,
					        null, new NamedRange(parser));
					return result;
				}
				parser.skipFields(11);

				parser.readString();
				int needsVia = parser.readInt();
				// Flag 1 reads a name and value into keyValue and stores the via count as its
				// sortOrder; flag 2 reuses the sortOrder saved by an earlier response.
				if (needsVia == 1) {
					String header = parser.readString();
					String value = parser.readString();
					MainScreenManager.getInstance().settings.keyValue.setNameAndValue(value,
							header);
					parser.readInt();
					vias = parser.readInt();
					MainScreenManager.getInstance().settings.keyValue.sortOrder = vias;

					parser.readInt();
					parser.readInt();
					parser.skipFields(1);
				} else if (needsVia == 2) {
					parser.skipFields(7);
					vias = MainScreenManager.getInstance().settings.keyValue.sortOrder;
				} else if (needsVia >= 3) {
					return result;
				}

				// Each of the two optional blocks is present when its flag string is "1" and then
				// spans ten fields.
				if (parser.readString().equals("1")) {
					parser.skipFields(10);
				}
				if (parser.readString().equals("1")) {
					parser.skipFields(10);
				}
				indexTable.read(parser);
				geoPoints = indexTable.items;
				waypoints = parseWaypoints(parser);
				RouteSegment[] maneuvers = parseManeuvers(parser);

				// parseWaypoints returns null for zero waypoints, which turns the batch type from
				// 4 into 20.
				result[j] = new WaypointBatch(
						waypoints == null ? 20 : 4, units, includeTreeObject, vias,
						new ScreenData[] { new ScreenData(waypoints, maneuvers, geoPoints) }, null);
			}

			return result;
		} catch (Exception ex) {
			// Any failure gives one batch with the localized RouteNotFound text, and the type
			// comes from the waypoints of the group being read.
			NamedRange range = new NamedRange(-1, -1, LocaleStrings
					.getInstance().lookup("RouteNotFound"));
			WaypointBatch r = new WaypointBatch(
					waypoints == null ? 20 : 4, units, includeTreeObject, vias,
					null, range);
			return new WaypointBatch[] { r };
		}
	}

	/**
	 * Skips one int, then reads a difference value and an error code; context is passed through as
	 * the batch's second int. Error 0 adds a NamedRange. A token failure gives a type 1 batch with
	 * range (1, 1, "1").
	 */
	private static WaypointBatch parseProgress(RecordParser p, int context) {
		try {
			p.readInt();
			int diff = p.readInt();
			NamedRange range = null;
			int error = p.readInt();
			if (error == 0) {
				range = new NamedRange(p);
				return new WaypointBatch(7, diff, context, 0, null, range);
			} else if (error == 1) {
				range = new NamedRange(-1, -1, null);
			}

			return new WaypointBatch(7, diff, context,
					0, null, null);
		} catch (TokenTypeException tok1) {
			tok1.printStackTrace();
		} catch (TokenizerEndException tok) {
			tok.printStackTrace();
		} catch (LlpParseException pe) {
			pe.printStackTrace();
		}
		return new WaypointBatch(1, 0, context, 0, null,
				new NamedRange(1, 1, "1"));
	}

	private static RouteSegment[] parseManeuvers(RecordParser parser)
	        throws TokenConversionException {
		RouteSegment[] seg = null;
		// A count of 0 returns null rather than an empty array.
		int count = checkCount(parser.readInt());
		if (count > 0) {
			seg = new RouteSegment[count];
			for (int i = 0; i < count; ++i) {
				parser.skipFields(1);
				seg[i] = new RouteSegment();
				seg[i].coordIndex = parser.readInt();
				parser.skipFields(3);
				seg[i].length = parser.readInt();

				int flag = parser.readInt();

				if (flag == 1) {
					parser.skipFields(1);

					// Only segments whose flag is 1 carry an address; the street becomes code,
					// building and city joined with single spaces.
					seg[i].setCountry(parser.readString());

					parser.skipFields(3);
					String building = parser.readString();

					String code = parser.readString();
					// The city always gets a leading space; the building gets a trailing space
					// only when the city has text, and the code only when it has text itself.
					String city = " " + parser.readString();
					if (code.trim().length() > 0) {
						code = code + " ";
					}
					if (city.trim().length() > 0) {
						building += " ";
					}

					seg[i].setStreet(code + building + city);
					parser.skipFields(2);
					flag = parser.readInt();
					if (flag == 1) {
						parser.skipFields(8);
					}

				}
				flag = parser.readInt();
				if (flag == 1) {
					parser.skipFields(8);
				}
				flag = parser.readInt(); // Segment geometry
				// The edge list is read only when its own flag is 1. Otherwise only min, max and
				// step are kept.
				if (flag == 1) {
					int min = parser.readInt();
					int max = parser.readInt();
					int step = parser.readInt();
					flag = parser.readInt();
					if (flag == 1) {
						int geomSize = checkCount(parser.readInt());
						// The geometry list has geomSize pairs of ints, each stored by index
						// through setSegmentFlags.
						seg[i].setSegment(geomSize,min, max, step);
						for (int j = 0; j < geomSize; ++j) {
							seg[i].setSegmentFlags(j, parser
									.readInt(), parser.readInt());
						}
					} else {
						seg[i].setGeometry(min, max, step);
					}
				}
				parser.skipFields(3);
				seg[i].estimatedSeconds = parser.readInt();
				seg[i].setCode(parser.readInt());
				parser.readInt();
				seg[i].allowedSpeed = parser.readInt();
				int motorWay = parser.readInt();
				// The motorway value is remapped: 2 gives kind 1, 1 gives kind 2 and anything else
				// gives 0.
				if (motorWay == 2) {
					seg[i].kind = 1;
				} else if (motorWay == 1) {
					seg[i].kind = 2;
				} else {
					seg[i].kind = 0;
				}
			}
		}
		return seg;
	}

	private static TextEntry[] parseWaypoints(RecordParser parser)
	        throws TokenConversionException {
		TextEntry[] waypoints = null;
		GeoPoint wp = null;
		// Returns null when the count is 0; parseRouteGroupList depends on that to choose type 20.
		int count = checkCount(parser.readInt());
		if (count > 0) {
			waypoints = new TextEntry[count];
			for (int i = 0; i < count; ++i) {
				wp = null;
				String waypoint = parser.readString();
				int action = parser.readInt();
				parser.skipFields(4);
				int j = parser.readInt();
				if (j == 1) {
					parser.skipFields(10);
				}
				j = parser.readInt();
				if (j == 1) {
					// The point is read only when its flag is 1, so a waypoint without it keeps a
					// null location.
					wp = new GeoPoint(parser);
				}
				parser.skipFields(1);
				String city = parser.readString();
				parser.skipFields(7);
				waypoints[i] = new TextEntry(wp, waypoint, action, city);
			}
		}
		return waypoints;
	}

	/**
	 * On any exception every parsed entry is discarded and a single type 17 batch with null
	 * contents is returned.
	 */
	private static WaypointBatch[] parseTextLines(RecordParser parser) {
		try {
			int count = checkCount(parser.readInt());
			WaypointBatch[] result = new WaypointBatch[count];
			for (int i = 0; i < count; ++i) {
				// Separator between entries
				if (i > 0) {
					parser.skipFields(1);
				}
				int size = parser.readInt();
				int errorCode = parser.readInt(); // error code

				// Code 0 stores a range record with 0 as the fourth value; other codes store the
				// text line with 1 there.
				if (errorCode == 0) {
					NamedRange range = new NamedRange(parser);
					result[i] = new WaypointBatch(17, size, 0, 0,
							new StringRecord[] { new StringRecord(size,
									range.begin, range.finish) }, null);
				} else {
					String textLine = parser.readString();
					// All trailing newlines are removed, so "Hello\n\n" becomes "Hello".
					while (textLine.endsWith("\n")) {
						textLine = textLine.substring(0,
								textLine.length() - 1);
					}
					result[i] = new WaypointBatch(17, size, 0,
							1, new StringRecord[] { new StringRecord(
									textLine, size) }, null);
				}
			}
			return result;
		} catch (Exception ne) {
			ne.printStackTrace();
		}
		return new WaypointBatch[] { new WaypointBatch(17, null, null) };
	}

	/**
	 * Keys are the upper-case command names; the numbers are what parseResponse switches on.
	 */
	private void initCommandCodes() {
		commandCodes = new Hashtable<String, Integer>();
		commandCodes.put("RSMR", new Integer(1));
		commandCodes.put("RSAP", new Integer(2));
		commandCodes.put("RSMA", new Integer(3));
		commandCodes.put("RSRO", new Integer(4));
		commandCodes.put("RSLO", new Integer(5));
		commandCodes.put("RSAT", new Integer(6));
		commandCodes.put("RSPV", new Integer(7));
		commandCodes.put("RSIC", new Integer(8));
		commandCodes.put("RSII", new Integer(9));
		commandCodes.put("RSGO", new Integer(10));
		commandCodes.put("RSGI", new Integer(11));
		commandCodes.put("RSPE", new Integer(12));
		commandCodes.put("RSLM", new Integer(13));
		commandCodes.put("RSFC", new Integer(14));
		commandCodes.put("RSUS", new Integer(15));
		commandCodes.put("RSUD", new Integer(16));
		commandCodes.put("RSRS", new Integer(17));
		commandCodes.put("RSCO", new Integer(18));
		commandCodes.put("RSSE", new Integer(19));
	}

	/**
	 * With no length recorded on this thread, any count passes. Otherwise a count above the
	 * response's byte length throws IllegalArgumentException; for example, a limit of 120 and a
	 * count of 121 throws, while a negative count passes.
	 */
	private static int checkCount(int n) {
		Integer limit = responseLength.get();
		if (limit != null && n > limit.intValue()) {
			throw new IllegalArgumentException("count exceeds response size: " + n);
		}
		return n;
	}

	public final String toString() {
		return "LlpManager";
	}

	/* State Variables */
	private MapController handler;
	/**
	 * Filled once by the constructor and only read afterwards.
	 */
	private Hashtable commandCodes;
	/**
	 * Sent in the login request; parseHeader replaces it inside synchronized(this).
	 */
	public String clientId = "999";
	/**
	 * Shared by all builders. Each builder that advances it does so once per request, while
	 * sendQueuedItems and buildSegmentDetail advance it once per step.
	 */
	private int sequence = 1;
	/**
	 * Written by parseStationList and reported in its result batch.
	 */
	private int viaCount = 0;
	/**
	 * Static but per thread, so parses running on different threads each check against their own
	 * response length.
	 */
	private static final ThreadLocal<Integer> responseLength = new ThreadLocal<Integer>();

	public final KeyedBlob buildAuthRequest(String userName, String password) {
		// Does not advance sequence, so the next request built reuses the same number. The header
		// density is the fixed "2", and the user name and password are inserted as they are.
		StringBuffer auth = new StringBuffer();
		auth.append("RQAT").append("#").append(1).append("#");
		auth.append(formatHeader(sequence, "2", "", (byte) MapView.zoomModeCurrent, (byte) MapView.zoomBias));
		auth.append(MainScreenManager.getInstance().settings.gameSettings.slot);
		auth.append("#");
		auth.append(userName).append("#");
		auth.append(password).append("#");
		auth.append("#");
		auth.append("#");

		return new KeyedBlob(auth.toString());
	}

	public final KeyedBlob buildPositionRequest(boolean hasTbt, int sessionCode) {
		// Also leaves sequence unchanged. After the header come the session code, an empty field,
		// the slot and a run of empty fields; the last field is one of two fixed labels chosen by
		// hasTbt.
		StringBuffer poscont = new StringBuffer();
		poscont.append("RQPV#1#");
		poscont.append(formatHeader(sequence, "", "", (byte) MapView.zoomModeCurrent,
				(byte) MapView.zoomBias));
		poscont.append(sessionCode);
		poscont.append("#");

		poscont.append("#");

		poscont.append("1#");
		poscont.append(MainScreenManager.getInstance().settings.gameSettings.slot).append("#");
		poscont.append("################");

		String hotLink = null;
		if (hasTbt) {
			hotLink = "Monthly TBT";
		} else {
			hotLink = "Monthly";
		}

		poscont.append(hotLink).append("#");

		return new KeyedBlob(poscont.toString());
	}

}
