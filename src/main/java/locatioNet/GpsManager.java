/*
 * Keeps a queue of RequestBuffer objects in a singly linked list, guarded by the lock it takes
 * from MapMIDlet.stateLock. A low-priority background thread takes the requests one at a time,
 * sends each through HttpClient, reads the response and hands the result to the request's owner.
 * open() must run before start() and before any queue call, because it sets the lock, the client
 * and the request header, and run() calls close() once its loop ends. Each send is tried up to
 * five times, after which reportFailure shows a dialog, and its return value decides whether the
 * same request is sent again.
 */
package locatioNet;

import javax.microedition.midlet.MIDlet;

final class GpsManager implements Runnable
{
    /**
     * Null until open() copies MapMIDlet.stateLock into it, so addFirst, addLast, poll or
     * removeMatching called earlier would synchronize on null and throw NullPointerException.
     */
    private static Object lock= null;
    
    HttpClient client = null;

    /**
     * head is the next request to be taken and tail the last one; both are null together, and
     * count follows the list length.
     */
    RequestBuffer head = null;
    RequestBuffer tail = null;
    short count = 0;

    /**
     * Only read in this file, after client.readResponse(current, this): it is added to
     * bytesReceived and passed to the handler with buffer.
     */
    int responseBytes = 0;
    int bufferSize;
    
    public static int bytesSent = 0;
    public static int bytesReceived = 0;

    /**
     * run() sets this to null before every send, so a handler gets a non-null buffer only if
     * something assigns it during readResponse.
     */
    byte[] buffer = null;
    public volatile boolean running = false;
    public boolean paused = false;
    public static long lastActivityTime = 0;
    public static int lastStatus = 0;

    /**
     * The request in flight; it is kept across loop passes while first_time is true, so the same
     * request is resent.
     */
    public RequestBuffer current = null;
 
    protected String serverUrl;
    protected int headerLength;
    protected String requestText;
    protected char[] header;

    Thread thread;
    /**
     * This method is called at the beginning of the communication in order to initialize its member attributes
     */
    public final boolean open()
    {
        // get the server URL from application descriptor
        serverUrl = ((MIDlet) MapMIDlet.instance).getAppProperty("LN-URL");
        // Falls back to a built-in default URL when the application descriptor has no LN-URL
        // property.
        if(serverUrl == null)
            serverUrl = "http://203.0.113.10/MapServer";

        lock = MapMIDlet.stateLock;
        client = new HttpClient(serverUrl);
        // 1024 * 16 = 16384 bytes.
        bufferSize = 1024 * 16;
        buffer = new byte[bufferSize];
        buildRequest(-1);
        paused = false;
        lastActivityTime = System.currentTimeMillis();

        System.currentTimeMillis();

        current = null;

        return true;
    }

    protected final void buildRequest(int i)
    {
        // Fields are joined with '#'. With maxValue 999 the tail is "#1#0#"; with maxValue 5 it
        // becomes "#1#1#5###$$RQAP#1#2#".
        StringBuffer buffer = new StringBuffer("$$RQMR#3.30#3.3#");
        buffer.append(MapMIDlet.instance.language);
        buffer.append('#');
        buffer.append(MapMIDlet.instance.nation);
        buffer.append('#');
        buffer.append(MapMIDlet.instance.defaultId);
        buffer.append("#####");
        buffer.append(MapMIDlet.instance.defaultStatus);
        buffer.append('#');
        buffer.append(MapMIDlet.instance.defaultPassword);
        buffer.append("#1#");
        if(MapMIDlet.instance.maxValue == 999)
        {
            buffer.append("0#");
        } else
        {
            buffer.append("1#");
            buffer.append(MapMIDlet.instance.maxValue);
            buffer.append("###");
            buffer.append("$$RQAP#");
            buffer.append(1);
            buffer.append('#');
            buffer.append(2);
            buffer.append('#');
        }
        // header and requestText end up holding the same characters, so header.length equals
        // requestText.length().
        headerLength = buffer.length();
        header = new char[headerLength];
        requestText = buffer.toString();
        buffer.getChars(0, headerLength, header, 0);
        System.out.println();
    }

    protected final void buildSimpleRequest(int tag)
    {

        // Builds the same text as the maxValue == 999 branch of buildRequest, whatever maxValue
        // holds.
        StringBuffer buffer = new StringBuffer("$$RQMR#3.30#3.3#");
        buffer.append(MapMIDlet.instance.language);
        buffer.append('#');
        buffer.append(MapMIDlet.instance.nation);
        buffer.append('#');
        buffer.append(MapMIDlet.instance.defaultId);
        buffer.append("#####");
        buffer.append(MapMIDlet.instance.defaultStatus);
        buffer.append('#');
        buffer.append(MapMIDlet.instance.defaultPassword);
        buffer.append("#1#");
        buffer.append("0#");
        headerLength = buffer.length();
        header = new char[headerLength];
        requestText = buffer.toString();
        buffer.getChars(0, headerLength, header, 0);
    }

    /**
     * Closes the HTTP client and releases the response buffer.
     */
    public final boolean close()
    {
        // Leaves client null, so open() must run again before anything else is sent.
        client.closeAll();
        client = null;
        buffer = null;
        return true;
    }

    /**
     * Puts the request at the front so poll returns it next; clearing request.next stops it from
     * carrying an old chain of nodes into the queue.
     */
    final void addFirst(RequestBuffer request)
    {
        MapMIDlet.instance.showLoading();
        synchronized(lock) {
            request.next = null;
            if(head == null)
            {
                head = tail = request;
                count = 1;
            } else
            {
                RequestBuffer oldHead = head;
                head = request;
                head.next = oldHead;
                count++;
            }
        }
    }

    /**
     * Appends at the tail, so requests added this way leave in first-in, first-out order.
     */
    final void addLast(RequestBuffer request)
    {
        MapMIDlet.instance.showLoading();
        synchronized(lock) {
            request.next = null;
            if(head == null)
            {
                head = tail = request;
                count = 1;
            } else
            {
                tail.next = request;
                tail = tail.next;
                count++;
            }
        }
    }

    /**
     * Takes no lock itself; its only caller here, poll, holds the lock around it.
     */
    final RequestBuffer removeFirst()
    {
        if(count == 0) {
			return null;
		}
        RequestBuffer first = head;
        if(head != null)
        {
            head = head.next;
            if(head == null) {
				tail = null;
			}
            first.next = null;
            count--;
            return first;
        } else
        {
            return null;
        }
    }

    protected final int size()
    {
        return count;
    }

    final RequestBuffer poll()
    {
        synchronized(lock) {
            return removeFirst();
        }
    }

    /**
     * Removes the first request with tag 0 when tag is 0, otherwise the first request with a non-zero tag.
     */
    public final RequestBuffer removeMatching(int tag)
    {
        synchronized(lock) {
            if(count == 0) {
				return null;
			}

            RequestBuffer previous = null;
            RequestBuffer node = head;

            // Example: with queued tags [0, 5, 0], tag 3 removes the node tagged 5, and tag 0
            // removes the first node.
            if(tag == 0)
            {
                for(; node != null && tag != node.tag; node = node.next)
                {
                    previous = node;
                }

            } else
            {
                for(; node != null && 0 == node.tag; node = node.next)
                {
                    previous = node;
                }
            }

            if(node == null) {
				return null;
			}
            // Removing the head moves head forward, removing the tail moves tail back to previous,
            // and any other node is bridged over.
            if(node == head)
            {
                head = node.next;
            } else
            {
                if(node == tail)
                {
                    previous.next = null;
                    tail = previous;
                } else
                {
                    previous.next = node.next;
                }
            }
            count--;
            // Covers removing the only node, where head became null but tail still pointed at it.
            if(head == null) {
				tail = null;
			}
            return node;
        }
    }

    protected final void clear()
    {
        synchronized(lock){
            if(count == 0) {
				return;
			}
            RequestBuffer node = head;
            while(node != null)
            {
                RequestBuffer removed = node;
                // next is read before removed.clear() runs, so the walk goes on whatever clear()
                // does to the node's links.
                node = node.next;
                removed.clear();
            }
            head = null;
            tail = null;
            count = 0;
        }
    }

    public final void run()
    {
        // first_time true means current is resent on the next pass instead of a new request being
        // taken.
        boolean first_time = false;
        int processtries = 0;
        running = true;
        paused = false;
        while(running)
        {
            if(first_time)
            {
                // resend the current request after a pause
                try
                {
                    Thread.sleep(1000L);
                } catch(Exception _ex) {
                }
                // On each resend pass the counter grows, and on the fourth pass the failure dialog
                // is shown again and its answer decides whether resending goes on.
                if(++processtries > 3)
                {
                    first_time = reportFailure(current);
                    processtries = 0;
                }
            } else
            {
                // A fresh pass forgets the old request, so a paused application leaves current
                // null and falls into the wait loop below.
                current = null;
                processtries = 0;
            }

            // take the next request unless the application is paused
            if(!MapMIDlet.instance.paused && !first_time)
                current = poll();

            if(current == null)
			{
                System.currentTimeMillis();
                MapMIDlet.instance.hideLoading();
            }
        
	        // wait until a request is queued
	        while(current == null && running){
		        // Refreshed while idle, so lastActivityTime also advances while the queue is
		        // empty.
		        lastActivityTime = System.currentTimeMillis();
		        try
		        {
				Thread.sleep(500L);
		        } catch(Exception _ex)
		        {
				}
		        if(!MapMIDlet.instance.paused)
				 	current = poll();
	        }
            
	        // Reached only when running was cleared while waiting.
	        if(current == null)
	            break;
	        boolean doRetry = true;
            int retrycounter = 0;
            
	        // Example: five failures in a row raise retrycounter to 5; the fifth does not set
	        // doRetry, the loop ends, and the failure branch below runs.
	        while(doRetry && retrycounter < 5)
	        { 
	            while(MapMIDlet.instance.paused)
	                try
	                {
	                    Thread.sleep(1000L);
	                } catch(Exception _ex) { 
					}
                
	            GpsManager.lastActivityTime = System.currentTimeMillis();
	            buffer = null;
          
	            MapMIDlet.instance.dataModel.clear();
            	
	            // Reset so that a non-zero status from an earlier attempt is not read as a failure
	            // of this one.
	            current.status = 0;
	            GpsManager.lastStatus = 0;
	            doRetry = false;

	            long time1 = System.currentTimeMillis();

	            boolean sent = client.send(current);

	            long time2 = System.currentTimeMillis();
            
	            String msg = "sendRequest " + (time2 - time1) + "ms";
                
	            GpsManager.bytesSent += current.length;
                boolean processOK;

	            // The assignment inside the test records the status in lastStatus before it is
	            // checked.
	            if(sent && (GpsManager.lastStatus = current.status) == 0)
	            {
	                GpsManager.lastActivityTime = System.currentTimeMillis();
	                time1 = GpsManager.lastActivityTime;
	                
	                client.readResponse(current,this);

	                time2 = System.currentTimeMillis();

	                msg = "readResponse " + (time2 - time1) + "ms";
	                
	                GpsManager.bytesReceived += responseBytes;
	                
	            }

	            // the status is read again since reading the response may change it
            	processOK = sent && (GpsManager.lastStatus = current.status) == 0;

	            if(!processOK) //failed
	            {
	                if(++retrycounter < 5)
	                    doRetry = true;
	                // The connection is closed between attempts, and a one-second pause follows,
	                // before the next attempt.
	                client.closeConnection(null);
                    
	                try
	                {
			    Thread.sleep(1000L);
	                } catch(Exception _ex) { 
					}
	            }

	        } 
            	
	        if(retrycounter >= 5)
	                {
	                	// A true return makes the next pass sleep one second and resend current.
	                	first_time = reportFailure(current);
	                }
	       	        else
            	{

	            long time1 = System.currentTimeMillis();
	            
	            try
	            {
	                // Tag 0 goes to a MapsHandler owner and any other tag to a NavProtocol owner;
	                // an owner of the wrong type throws ClassCastException, which the general
	                // catch handles.
	                if(current.tag == 0)
	                    first_time = ((MapsHandler)current.owner).handleCommOK(current, responseBytes, buffer);
	                else
	                    first_time = ((NavProtocol)current.owner).handleCommOK(current, responseBytes, buffer);

	            } catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
            	{
                    // first_time keeps its earlier value, so a request that was being resent is
                    // sent again, while a freshly taken one is dropped.
                    try
	                {
	                    Thread.sleep(1000L);
	                } catch(Exception _ex) { 
	                }
                    
	                continue;
	            } catch(Exception exception)
	            {
	                try
	                {
	                    Thread.sleep(1000L);
	                } catch(Exception _ex) { 
	                }

	                continue;
	            }
            
	            long time2 = System.currentTimeMillis();
	            String msg = "handleCommOK " + (time2 - time1) + "ms";
	        }
	    } 
        
        // Runs only after running turns false or the wait loop gives up.
        close();
        System.gc();
        
    }
    
    public final void start()
    {
        thread = new Thread(this);
        // Priority 1 is Thread.MIN_PRIORITY, so the network loop yields to the user interface
        // thread.
        thread.setPriority(1);
        thread.start();
    }

    public final void wakeUp()
    {
        // Nothing in this file waits on lock; run() finds new requests by polling every 500 ms.
        synchronized(lock)
        {
            lock.notify();
        }
    }
    
    public final void stop()
    {
        // run() notices this at its next check, after a sleep of up to one second, and then closes
        // the client itself.
        running = false;
        thread = null;
    }

    final boolean showError(RequestBuffer request)
    {
        boolean retry = false;
        String message = Strings.text[129];
        int primaryCode;
        String primaryLabel;
        int secondaryCode;
        String secondaryLabel;
        // Checked first, so a request tagged 17 on a screen with screenState 1200 or higher gets
        // no retry.
        if(MapMIDlet.instance.currentScreen.screenState >= 1200)
        {
            secondaryCode = 30;
            secondaryLabel = Strings.text[97];
            primaryCode = 0;
            primaryLabel = Strings.text[190];
        } else
        if(request.tag == 17)
        {
            secondaryCode = 0;
            secondaryLabel = Strings.text[190];
            primaryCode = 14;
            primaryLabel = Strings.text[91];
            message = "הנווט מחושב מחדש עקב תקלות תקשורת מרובות";
            retry = true;
        } else
        if(MapMIDlet.instance.currentScreen.focusFlags == 0x5000000 || MapMIDlet.instance.currentScreen.focusFlags == 0x6000000)
        {
            secondaryCode = 0;
            secondaryLabel = Strings.text[190];
            primaryCode = 38;
            primaryLabel = Strings.text[89];
        } else
        {
            secondaryCode = 0;
            secondaryLabel = Strings.text[190];
            primaryCode = 14;
            primaryLabel = Strings.text[91];
        }

        MapMIDlet.instance.showMessage(message, primaryCode, primaryLabel, secondaryCode, secondaryLabel, 1, false);
        return retry;
    }

    final boolean reportFailure(RequestBuffer request)
    {
        // Fills the first three data model fields before the dialog is shown; the third holds the
        // same text as the default error message.
        MapMIDlet.instance.dataModel.fields[0] = "1";
        MapMIDlet.instance.dataModel.fields[1] = "2";
        MapMIDlet.instance.dataModel.fields[2] = Strings.text[129];

        return showError(request);
    }
}
