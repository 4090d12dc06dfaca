package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.constants.MQConstants;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used for authenticate the user and to process the commands.
 */
public class kxyRPCBackend extends Thread
{
    /**
     * Class-wide tracer shared by every instance. Each method guards its entry and exit trace
     * calls with isOn, so when tracing is off only that test runs and no trace strings are built.
     */
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyRPCBackend");

    /**
     * This property is used to synchronize multiple threads.
     */
    public kxyThreadCondition m_condition;

    /**
     * A session contains user information.
     */
    public kxySession m_session;

    /**
     * The backend that created this session backend.
     */
    public kxyRPCBackend m_parent;

    /**
     * This table is used for storing the session backends created by this backend, keyed by their names.
     */
    public Hashtable m_handler;

    /**
     * This table is used for storing all the cookies associated with this process.
     */
    public Hashtable m_cookies;

    /**
     * This table holds the connections, queues and messages referenced by their ids.
     */
    public Hashtable m_object;

    /**
     * A vector with all the incoming requests.
     */
    public Vector m_requests;

    /**
     * This flag identifies if the backend is enabled for incoming requests.
     */
    public boolean m_isActive;

    /**
     * This flag determines the session hold
     */
    public boolean m_hold;

    /**
     * The last timestamp of the idle clock.
     */
    public long m_idleClock;

    /**
     * @param object - Object added in to table m_object.
     * @return       - The reference of the added table element.
     */
    public synchronized String addObjectRef(Object object)
    {
        // m_object is one flat table for connections, queues and messages alike. The same counter
        // numbers all three kinds, so a reference alone does not tell which kind it names, and
        // callers cast what getObjectRef returns.
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("addObjectRef"));

        // Pre-increment makes the first reference "1", the next "2", and so on, so references are
        // not reissued while the counter grows. Because it is an int, counting past
        // Integer.MAX_VALUE continues in the negative range.
        String objectRef = ++m_counter + "";

        m_object.put(objectRef, object);

        if(m_Ras1.isOn())
        m_Ras1.ExitString("addObjectRef", objectRef);
        return objectRef;
    }

    /**
     * @param objectRef - The object reference whose value will be replaced by the value of object.
     * @param object    - The object that will replace the value of the table element.
     */
    public synchronized void replaceObjectRef(String objectRef, Object object)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("replaceObjectRef"));

        // Unlike addObjectRef, no new reference is issued: the caller keeps the string it already
        // handed out and only the object behind it changes, as update does after a message is
        // rewritten. A key not yet present is simply added.
        m_object.put(objectRef, object);

        if(m_Ras1.isOn())
        m_Ras1.ExitVoid("replaceObjectRef");
    }

    /**
     * @param objectRef - The object reference that will be used for retrieving the value from the table m_object.
     * @return          - The object whose reference is objectRef.
     */
    public synchronized Object getObjectRef(String objectRef) throws kxyException
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getObjectRef"));
        // A null reference makes Hashtable.get throw NullPointerException. The handlers catch
        // Throwable, so that case ends in the same Exception result as an unknown reference.
        Object object = m_object.get(objectRef);

        // An unknown or already released reference raises KXY_ERR_CONN_ID with the reference as
        // its argument, so handlers never go on with a null object.
        if(object == null)
        {
            throw kxyException.format("KXY_ERR_CONN_ID",objectRef);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getObjectRef",object);
        return object;
    }

    /**
     * @param objectRef - The object reference that will be removed from the table m_object.
     */
    public synchronized void removeObjectRef(String objectRef)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("removeObjectRef"));

        // The trace line is printed even for a null reference, because it comes before the null
        // check.
        if (kxyServer.m_trace)
        kxyServer.m_stderr.println("Removing: " + objectRef);
        // A null reference is skipped because Hashtable.remove throws on a null key. Removing a
        // reference that is not present does nothing, so callers may release the same reference
        // more than once.
        if (objectRef != null)
        m_object.remove(objectRef);

        if(m_Ras1.isOn())
        m_Ras1.ExitVoid("removeObjectRef");
    }

    /**
     * @return - The request removed from the table m_requests.
     */
    public synchronized kxyRPCRequest removeRequest()
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("removeRequest"));

        // Takes the oldest request first, so requests are handled in arrival order. On an empty
        // vector remove(0) throws ArrayIndexOutOfBoundsException. run calls this only after
        // requestCount reported at least one request, and in this class only run removes requests,
        // so the count cannot drop in between.
        kxyRPCRequest request = (kxyRPCRequest)m_requests.remove(0);

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("removeRequest", request);
        return request;
    }

    /**
     * @return - The number of requests in the request table.
     */
    public synchronized int requestCount()
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("requestCount"));

        int count = m_requests.size();

        if(m_Ras1.isOn())
        m_Ras1.ExitInt("requestCount",count);
        return count;
    }

    /**
     * @param request - The new request to be added in the table m_requests.
     */
    public synchronized boolean addRequest(kxyRPCRequest request)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("addRequest"));

        // The active check and the append happen under this backend's monitor, which setActive
        // also takes, so a request is either queued before deactivation or refused. A false return
        // makes dispatch drop the handle and report KXY_ERR_IDLE. Adding a request does not itself
        // signal m_condition.
        boolean valid = true;

        if (m_isActive)
        m_requests.add(request);
        else
        valid = false;

        if(m_Ras1.isOn())
        m_Ras1.ExitVoid("addRequest");

        return valid;
    }

    /**
     * @param table  - A reference to the table that we will retrieve the data.
     * @param objRef - The object reference.
     * @return       - The value stored in the table under objRef.
     */
    public synchronized Object getFromTable(Hashtable table, Object objRef)
    {
        // These table helpers lock this backend, not the table passed in, so a call such as
        // m_parent.removeFromTable locks the parent. Holding the backend's monitor also orders
        // them against this backend's other synchronized methods.
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getFromTable"));

        // Returns null when nothing is stored under objRef. Unlike getObjectRef, no exception is
        // raised, which is why dispatch and disconnect test for null themselves.
        Object object = table.get(objRef);

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getFromTable", object);
        return object;
    }

    /**
     * @param table  - A reference to the table in which objects will be added.
     * @param objRef - The key to the object, which is its reference.
     * @param object - The object to be added in the table.
     */
    public synchronized void putInTable(Hashtable table, Object objRef, Object object)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("putInTable"));

        // An existing entry under the same key is replaced. connect keys session backends by
        // thread name, so two backends with the same name would overwrite each other here.
        table.put(objRef,object);

        if(m_Ras1.isOn())
        m_Ras1.ExitVoid("putInTable");
    }

    /**
     * @param table  - A reference to the table from the element will be removed.
     * @param objRef - The object reference that will be removed from the table.
     */
    public synchronized void removeFromTable(Hashtable table, Object objRef)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("removeFromTable"));

        table.remove(objRef);

        if(m_Ras1.isOn())
        m_Ras1.ExitVoid("removeFromTable");
    }

    /**
     * @param table - A reference to the table whose number of elements we want to know.
     * @return      - The number of elements in the table.
     */
    public synchronized int getTableSize(Hashtable table)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getTableSize"));

        // checkIdleTime and disconnect use this count to see whether the last session of a
        // secondary process has gone.
        int size = table.size();

        if(m_Ras1.isOn())
        m_Ras1.ExitInt("getTableSize", size);
        return size;
    }

    /**
     * @param cookie - The cookie that has the key for the table m_cookies.
     * @return       - The hashtable stored for the cookie, or null if there is none.
     */
    public synchronized Hashtable getCookie(String cookie)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getCookie"));

        // Returns null for an unknown cookie. execute treats that as a failed check and answers
        // KXY_ERR_SECURITY, and every stored value is the table built by newCookie or connect,
        // holding StartTime and Session.
        Hashtable hashtable = (Hashtable)m_cookies.get(cookie);

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getCookie", hashtable);
        return hashtable;
    }

    /**
     * Maps a queue manager resource name to the port, kept as a decimal string, of the server
     * process that owns it. Only checkMQResource fills and reads it.
     */
    Hashtable m_MQResources;

    /**
     * Maps a resource name to the secondary server Process launched for it. checkMQResource drops
     * both its entries for a resource once that process has exited.
     */
    Hashtable m_Processes;

    /**
     * Source of object references. After construction only addObjectRef changes it, always under
     * this backend's monitor.
     */
    int m_counter;

    /**
     * The last port used by the second process launched by the server.
     */
    int m_lastPort;

    /**
     * Constructor.
     */
    public kxyRPCBackend()
    {

        if(m_Ras1.isOn())
        m_Ras1.EntryConstructor(this);

        m_requests = new Vector();
        m_condition = new kxyThreadCondition();
        m_handler = new Hashtable();
        m_object = new Hashtable();
        // No cookie table is created here, so one must be assigned before getCookie, newCookie,
        // validateCookies or connect run on this backend. Otherwise they fail with
        // NullPointerException.
        m_cookies = null;
        m_parent = null;
        m_MQResources = new Hashtable();
        m_Processes = new Hashtable();
        m_counter = 0;
        // Starts from this process's own port. checkMQResource increments it before each launch,
        // and launchSecondProcess then overwrites it with the port the child reports.
        m_lastPort = kxyServer.m_port;
        m_isActive = false;
        m_hold = false;
        // The thread name becomes the session handle: connect stores the backend in m_handler
        // under it and returns it as Handle, and later requests find the backend by it. The suffix
        // is a non-negative random int taken from kxyServer.m_random.
        setName(getName() + "_" + kxyServer.m_random.nextInt(Integer.MAX_VALUE));
        // Seeds the timer that checkProcess measures against; execute resets it on every request
        // through checkProcess(false).
        m_lastAccessTime = System.currentTimeMillis();

        if(m_Ras1.isOn())
        m_Ras1.ExitConstructor();
    }

    /**
     * This method launches a second server process for a queue manager and waits until
     * the process reports the port it was started on.
     * @param qm - The queue manager that it will be used for launching the new process.
     */
    public synchronized void launchSecondProcess(String qm) throws kxyException
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("launchSecondProcess"));

        // done stays false until the child's error stream shows the start marker. If the stream
        // ends first, an exception leaves the loop, so its body runs once.
        boolean done = false;
        try
        {
            while (!done)
            {
                if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Launching the second process: <java com.rallanix.messages.kxy.kxyServer " + " -f " + kxyServer.m_file + " -port " + m_lastPort + " -qm " + qm + ">");
                String[] command;
                // With an empty queue manager name the child gets "-qm" as its last argument with
                // no value after it; otherwise the name follows. "-port" carries the m_lastPort
                // that checkMQResource just incremented.
                if (qm.length() == 0)
                command = new String[] {"java", "com.rallanix.messages.kxy.kxyServer", "-f", "" + kxyServer.m_file, "-port", "" + m_lastPort, "-qm"};
                else
                command = new String[] {"java", "com.rallanix.messages.kxy.kxyServer", "-f", "" + kxyServer.m_file, "-port", "" + m_lastPort, "-qm", qm};
                // Only standard output is inherited. Standard error stays a pipe so the port line
                // can be read from it below.
                Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
                // The Process is recorded under the queue manager name before its start is
                // confirmed, so checkMQResource can later detect through exitValue that it has
                // ended.
                m_Processes.put(qm, process);
                int count;
                String message = "";
                String newMessage;
                InputStream error = process.getErrorStream();
                // available() sizes each read to what is already buffered. When nothing is
                // buffered, a one-byte buffer makes read block until the child writes or closes
                // the stream, and closing returns -1 and ends the loop.
                count = error.available();
                if (count == 0)
                count = 1;

                byte[] data = new byte[count];
                count = error.read(data);
                while(count != -1)
                {
                    // Each chunk is decoded with the platform default charset and appended to
                    // message. A marker split across several reads is therefore still found once
                    // the remaining bytes arrive.
                    newMessage = new String(data);
                    if (kxyServer.m_trace)
                    kxyServer.m_stderr.print(newMessage);
                    message += newMessage;
                    // Until the marker appears, message keeps everything read so far.
                    int startIndex = message.indexOf("The server was started on port <");

                    if (startIndex != -1)
                    {
                        // Trimming to the marker puts the marker's own '<' first, so the
                        // indexOf('<') below finds the bracket just before the port digits.
                        message = message.substring(startIndex);
                        int closeIndex = message.indexOf('>');

                        if (closeIndex != -1)
                        {
                            // Example: the chunks "The server was started on port <19" and "25>"
                            // arrive in turn. After the first there is no '>' yet. After the
                            // second, message is "The server was started on port <1925>",
                            // openIndex and closeIndex bracket "1925", and m_lastPort becomes
                            // 1925, replacing the value passed in -port.
                            int openIndex = message.indexOf('<');
                            // Non-digits between the brackets make parseInt throw
                            // NumberFormatException, which the outer catch passes on through
                            // kxyException.fill.
                            m_lastPort = Integer.parseInt(message.substring(openIndex+1, closeIndex));
                            if (kxyServer.m_trace)
                            kxyServer.m_stderr.println("The second server was started successfully on port: " + m_lastPort);
                            done = true;
                            // the child keeps writing: its error output is read on, and its output
                            // goes where this server's goes, so that neither pipe fills
                            final InputStream t_error = error;
                            Thread t_drain = new Thread()
                            {
                                public void run()
                                {
                                    try { t_error.transferTo(kxyServer.m_trace ? kxyServer.m_stderr : OutputStream.nullOutputStream()); }
                                    catch (Throwable t) {}
                                }
                            };
                            // A daemon thread does not keep this JVM running, so the process can
                            // still exit while the drain is blocked on the child's stream.
                            t_drain.setDaemon(true);
                            t_drain.start();
                            // Leaves the read loop at once; done is already true, so the outer
                            // loop ends as well.
                            break;
                        }
                    }

                    count = error.available();
                    if (count == 0)
                    count = 1;
                    data = new byte[count];
                    count = error.read(data);
                }
                // Reached only when the child closed its error stream without ever printing the
                // marker.
                if (!done)
                throw kxyException.format("KXY_ERR_QM_START", qm);
            }
        }
        catch (Throwable e)
        {
            // Every failure leaves through kxyException.fill, including the KXY_ERR_QM_START above
            // and errors from start or read. The entry already added to m_Processes is left in
            // place.
            throw kxyException.fill(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitVoid("launchSecondProcess");
    }

    /**
     * This method removes the cookies whose lifetime has expired.
     */
    public synchronized void validateCookies() throws kxyException
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String
        ("validateCookies"));

        // One timestamp taken before the loop is used for every cookie, so all of them are judged
        // against the same instant.
        long currentTime = System.currentTimeMillis();

        try
        {
            Enumeration keys = m_cookies.keys();
            while(keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                Hashtable cookie = (Hashtable)m_cookies.get(key);
                // Every cookie table must hold a Long under StartTime. A missing one causes
                // NullPointerException, which ends the sweep part way and is rethrown through
                // kxyException.fill.
                long cookieTime = ((Long)cookie.get("StartTime")).longValue();
                // Removal needs an age strictly greater than kxyCookieWatcher.m_lifeTime. Example
                // with a life time of 3600000: a cookie started at 1000 and checked at 3601000 has
                // an age of exactly 3600000 and stays; checked at 3601001 it is removed.
                if (currentTime - cookieTime > kxyCookieWatcher.m_lifeTime)
                m_cookies.remove(key);
            }

        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitVoid("validateCookies");
    }

    /**
     * Creates a new cookie from the prefix, a random part and the current time, and stores it with
     * the session data.
     */
    public synchronized String newCookie(String prefix, Hashtable session) throws kxyException
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String
        ("newCookie"));

        String cookie;
        // The same time is written into the cookie string and stored as StartTime, which lets
        // connect rebuild a lost entry from the string alone.
        long currentTime = System.currentTimeMillis();
        Hashtable cookieTable = new Hashtable();

        try
        {
            // The cookie is the prefix, an underscore, 128 random bits in lowercase hex without
            // leading zeros (so up to 32 digits), an underscore and the milliseconds. The time
            // must stay the last underscore-separated field, because connect reads the text after
            // the last '_' as the start time.
            cookie = prefix + "_" + new BigInteger(128, kxyServer.m_random).toString(16) + "_" + currentTime;
            cookieTable.put("StartTime", new Long(currentTime));
            cookieTable.put("Session", session);
            // The cookie is stored before the wait below, so it stays registered even when the
            // method then ends with an exception and the caller never receives the string.
            m_cookies.put(cookie, cookieTable);
            // wait(1) gives up this backend's monitor for up to one millisecond, letting other
            // synchronized calls on it run. It needs the monitor, which this synchronized method
            // holds, and an interruption ends it with an exception that is rethrown through
            // kxyException.fill.
            this.wait(1);
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitString("newCookie",cookie);
        return cookie;
    }

    public long m_lastAccessTime;

    /**
     * This method checks the hold state of the connections and the last access time.
     * If no connection is on hold and the idle time is reached, then the system exits.
     */
    public synchronized long checkProcess(boolean before) throws kxyException
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String
        ("checkProcess"));

        // The default answer is a full idle period. It is returned when a session is on hold or
        // when before is false.
        long waitTime = kxyServer.m_idle;
        boolean holdFlag = false;

        try
        {
            // before true is the periodic check. false is the reset that execute makes on every
            // incoming request, which also returns the full period.
            if (before == true)
            {
                if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Checking access time: " + new Date());
                // A single held session anywhere in m_handler keeps this whole process alive, and
                // the loop stops at the first one found.
                Enumeration keys = m_handler.keys();
                while(keys.hasMoreElements())
                {
                    Object handlerKey = keys.nextElement();
                    kxyRPCBackend backend = (kxyRPCBackend)getFromTable(m_handler, handlerKey);
                    if (backend.m_hold)
                    {
                        holdFlag = true;
                        if (kxyServer.m_trace)
                        kxyServer.m_stderr.println("Hold operation");
                        break;
                    }
                }

                if (!holdFlag)
                {
                    long idleTime = System.currentTimeMillis() - m_lastAccessTime;
                    // If at least kxyServer.m_idle has passed since the last request and no
                    // session is held, the JVM ends with status 1, whatever sessions still exist.
                    if (idleTime >= kxyServer.m_idle)
                    {
                        kxyServer.m_stderr.println("Exiting secondary process: " + new Date());
                        System.exit(1);
                    }
                    else
                    {
                        // Returns the time still left. Example with m_idle 600000 and 150000 ms
                        // since the last request: waitTime is 450000, and the trace shows
                        // 450000/60000 + 1 = 8 minutes, since the division rounds down before the
                        // minute is added.
                        waitTime = kxyServer.m_idle - idleTime;
                        if (kxyServer.m_trace)
                        {
                            long waitMinutes = (waitTime/60000);
                            waitMinutes += 1;
                            if (kxyServer.m_trace)
                            kxyServer.m_stderr.println("Next checking after: " + waitMinutes + " minutes");
                        }
                    }
                }
            }
            else
            {
                if (kxyServer.m_trace)
                kxyServer.m_stderr.println("Reseting access time: " + new Date());
                m_lastAccessTime = System.currentTimeMillis();
            }
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitLong("checkProcess", waitTime);
        return waitTime;
    }

    /**
     * Queues a request on the session backend and waits for its result.
     * @param handle - The name of the session backend.
     * @param id     - The object reference the request applies to.
     * @param method - The name of the requested operation.
     * @param parms  - A vector with all the parameters entered for XML.
     * @return       - The result vector of the request.
     */
    public Object dispatch(String handle, String id, String method, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("dispatch"));

        Object object;
        try
        {
            // Runs on the calling thread without taking this backend's monitor, so other calls on
            // the front backend, such as new logins, are not blocked while it waits below. The
            // handle names a session backend that connect registered.
            kxyRPCBackend backend = (kxyRPCBackend)getFromTable(m_handler,handle);
            if (backend == null)
            throw kxyException.format("KXY_ERR_SESSION_CLOSED",handle);

            kxyRPCRequest request = new kxyRPCRequest();
            request.m_params = parms;
            request.m_methodName = method;
            request.m_id = id;
            request.m_backend = backend;

            // A refused request means the session backend is no longer active, e.g. after its idle
            // timeout. Its handle is dropped here, so later requests for it fail with
            // KXY_ERR_SESSION_CLOSED.
            if (!backend.addRequest(request))
            {
                removeFromTable(m_handler,handle);
                throw kxyException.format("KXY_ERR_IDLE");
            }
            // The request is started as its own thread and joined, so dispatch returns only after
            // that thread has finished. The session backend's run loop stores m_result and signals
            // request.m_condition when it has handled the request.
            request.start();
            request.join();
            // m_result is the vector the handler built, or the KXY_ERR_CMD vector that run makes
            // for an unknown method name.
            object = request.m_result;
        }
        catch (Throwable e)
        {
            // Any failure, including an interrupted join, becomes the same two-element Exception
            // vector the handlers produce, so execute can always pass the result to buildResponse.
            Vector result = new Vector();
            result.add("Exception");
            result.add(e);
            object = result;
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("dispatch",object);
        return object;
    }

    /**
     * @param parms - A vector whose first element is returned.
     * @return      - The result vector with the first element of parms.
     */
    synchronized Object echo(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("echo"));

        // parms must hold at least one element. As in every handler here, get(0) sits outside any
        // try, and an exception there reaches run's outer catch and ends that session's loop.
        Vector result = new Vector();
        result.add("Success");
        result.add(parms.get(0));

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("echo",result);
        return result;
    }

    /**
     * Sets the session hold, or clears it when the "Cancel" parameter is "Yes".
     * @param parms - A vector whose first element holds the hold parameters.
     * @return      - The result vector.
     */
    synchronized Object hold(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("hold"));

        Vector result = new Vector();
        // The first parameter must be a table; the cast happens outside the try.
        Hashtable table = (Hashtable)parms.get(0);
        String flag;
        try
        {
            // Every Hold request sets the flag unless Cancel is "Yes" in any letter case. Because
            // run clears m_hold before each request, a hold lasts only until this session's next
            // non-Hold request. While the flag is set, checkIdleTime does not close this session
            // and checkProcess does not end the process.
            m_hold = true;
            if ((flag = (String)table.get("Cancel")) != null)
            {
                if (flag.equalsIgnoreCase("Yes"))
                m_hold = false;
            }
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("hold", result);
        return result;
    }

    /**
     * @param parms - A vector with all the parameters inputed by the user.
     * @return      - The messages that will be displayed in the console.
     */
    public synchronized Object createConnection(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("createConnection"));

        // Handlers answer with a Vector whose first element is "Success" or "Exception". On
        // Exception the second element is the Throwable itself, and on Success it holds whatever
        // the operation returns.
        Vector result = new Vector();
        Hashtable queueParms = (Hashtable)parms.get(0);
        try
        {
            // The connection is opened through the session and then registered, and its reference
            // is the id that later requests pass.
            kxyIBackendConnection backend = m_session.createConnection(queueParms);
            String connId = addObjectRef(backend);

            result.add("Success");
            result.add(connId);

            // A third element exists only for these two connection classes. A local MQSeries
            // connection reports its boolean flag as "Yes" or "No". The remote one is read through
            // kxyRemoteConnection and adds its m_adminAuthorization as stored. Other connection
            // types return just Success and the reference.
            if (backend instanceof kxyMQSeriesConnection)
            result.add(((kxyMQSeriesConnection)backend).m_adminAuthorization ? "Yes" : "No");
            else if (backend instanceof kxyMQSeriesRemoteConnection)
            result.add(((kxyRemoteConnection)backend).m_adminAuthorization);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("createConnection", result);
        return result;
    }

    /**
     * @param id         - The backend connection reference.
     * @param parms      - A vector with all the parameters inputed by the user.
     * @return           - The messages that will be displayed in the console.
     */
    public synchronized Object getFiles(String id , Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getFiles"));

        Vector result = new Vector();
        Hashtable queueParms = (Hashtable)parms.get(0);
        try
        {
            // Resolves the id to a connection; an unknown id gives the KXY_ERR_CONN_ID Exception
            // result.
            kxyIBackendConnection backend = (kxyIBackendConnection)getObjectRef(id);
            String[] files = backend.getFiles();
            result.add("Success");
            result.add(files);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getFiles", result);
        return result;
    }

    /**
     * @param id    - The object reference of the request.
     * @param parms - A vector with all the parameters inputed by the user.
     * @return      - The format names sent to the console.
     */
    public synchronized Object getFormats(String id , Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getFormats"));

        Vector result = new Vector();
        Hashtable queueParms = (Hashtable)parms.get(0);
        try
        {
            // The format list comes from the session, given the first parameter table, and is sent
            // back as a String array.
            String[] formats = m_session.getFormats(queueParms);
            result.add("Success");
            result.add(formats);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getFormats", result);
        return result;
    }

    /**
     * @param id         - The object reference of the request.
     * @param parms      - A vector with all the parameters inputed by the user.
     * @return           - The messages that will be displayed in the console.
     */
    public synchronized Object getMBCS(String id, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getMBCS"));

        Vector result = new Vector();
        Hashtable queueParms = (Hashtable)parms.get(0);
        try
        {
            String[] mbcs = m_session.getMBCS(queueParms);
            result.add("Success");
            result.add(mbcs);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getMBCS", result);
        return result;
    }

    /**
     * @param connId - The backend connection reference.
     * @param parms  - A vector with the parameters input by the user.
     * @return       - The queue names sent to the console.
     */
    public synchronized Object getQueues(String connId , Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getQueues"));

        Vector result = new Vector();
        Hashtable queueParms = (Hashtable)parms.get(0);
        try
        {
            kxyIBackendConnection backend = (kxyIBackendConnection)getObjectRef(connId);
            String[] queues = backend.getQueues(queueParms);
            result.add("Success");
            result.add(queues);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getQueues", result);
        return result;
    }

    /**
     * This method is used for retrieving the backend's queue information.
     * @param connId - The backend connection reference.
     * @param parms  - A vector with the parameters input by the user.
     * @return       - The queue information sent to the console, that will be displayed.
     */
    public synchronized Object displayQueue(String connId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("displayQueue"));
        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);

        try
        {
            kxyIBackendConnection backend = (kxyIBackendConnection)getObjectRef(connId);
            KxmMessage message = backend.displayQueue(mqParameters);
            result.add("Success");
            result.add(message);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("displayQueue", result);

        return result;
    }

    /**
     * @param connId - The backend connection reference.
     * @param parms  - A vector with the parameters input by the user.
     * @return       - The result vector with the refreshed queue information.
     */
    public synchronized Object refreshQueues(String connId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("refreshQueues"));
        Vector result = new Vector();
        Hashtable profileData = (Hashtable)parms.get(0);

        try
        {
            kxyIBackendConnection backend = (kxyIBackendConnection)getObjectRef(connId);
            KxmMessage message = backend.refreshQueues(profileData);
            result.add("Success");
            result.add(message);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("refreshQueues", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user.
     * @return      - The result vector with the backend resources.
     */
    public synchronized Object getResources(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getResources"));

        Vector result = new Vector();
        Hashtable profileData = (Hashtable)parms.get(0);

        try
        {
            kxyBackendResource[] resources = m_session.getResources(profileData);
            result.add("Success");
            result.add(resources);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getResources", result);

        return result;
    }


    /**
     * @param connId - The identification of the backend connection.
     * @param parms  - A vector with the queue parameters input by the console.
     * @return       - The messages that will be sent to the console and displayed.
     */
    public synchronized Object deleteQueue(String connId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("deleteQueue"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);
        Hashtable profileData = new Hashtable();
        // QName is read before the deletion, so the profile call below can name the same queue.
        Object qName = mqParameters.get("QName");

        try
        {
            kxyIBackendConnection backend = (kxyIBackendConnection)getObjectRef(connId);
            backend.deleteQueue(mqParameters);

            // The profile is removed only after the queue deletion succeeded. If the profile call
            // then fails, the queue is already gone yet the result is Exception.
            profileData.put("Backend", backend);
            profileData.put("QName", qName);
            m_session.deleteQueueProfile(profileData);

            result.add("Success");
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("deleteQueue", result);

        return result;
    }

    /**
     * @param connId - The identification of the backend connection.
     * @param parms  - A vector with the queue parameters input by the console.
     * @return       - The messages that will be sent to the console and displayed.
     */
    public synchronized Object clearQueue(String connId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("clearQueue"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);
        try
        {
            kxyIBackendConnection backend = (kxyIBackendConnection)getObjectRef(connId);
            backend.clearQueue(mqParameters);
            result.add("Success");
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("clearQueue", result);

        return result;
    }

    /**
     * @param id     - The identification of the backend connection.
     * @param parms  - A vector with the queue parameters input by the console.
     * @return       - The messages that will be sent to the console and displayed.
     */
    public synchronized Object createQueue(String id, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("createQueue"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);
        try
        {
            kxyIBackendConnection backend = (kxyIBackendConnection)getObjectRef(id);
            backend.createQueue(mqParameters);
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("createQueue", result);

        return result;
    }


    /**
     * Session-level requests like this one resolve no object reference: the first parameter table
     * goes to the session and its answer becomes the second result element.
     */
    public synchronized Object getFormatMetadata(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getFormatMetadata"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);

        try
        {
            String metadata = m_session.getFormatMetadata(mqParameters);
            result.add("Success");
            result.add(metadata);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getFormatMetadata", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector with the global profile data.
     */
    public synchronized Object getGlobalProfile(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getGlobalProfile"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);
        try
        {
            String globals = m_session.getGlobalProfile(mqParameters);
            result.add("Success");
            result.add(globals);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getGlobalProfile", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector with the user profile data.
     */
    public synchronized Object getUserProfile(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getUserProfile"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);

        try
        {
            String users = m_session.getUserProfile(mqParameters);
            result.add("Success");
            result.add(users);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getUserProfile", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector with the validation message.
     */
    public synchronized Object validateDictionary(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("validateDictionary"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);

        try
        {
            KxmMessage message = m_session.validateDictionary(mqParameters);
            result.add("Success");
            result.add(message);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("validateDictionary", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector with the filters.
     */
    public synchronized Object getFilters(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getFilters"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);
        try
        {
            KxmMessage filters = m_session.getFilters(mqParameters);
            result.add("Success");
            result.add(filters);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getFilters", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector with the variants.
     */
    public synchronized Object getVariants(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getVariants"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);
        try
        {
            KxmMessage variants = m_session.getVariants(mqParameters);
            result.add("Success");
            result.add(variants);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getVariants", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector.
     */
    public synchronized Object addFilter(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("addFilter"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);

        try
        {
            // Filter and variant changes are applied by the session, and the result carries
            // nothing beyond Success.
            m_session.addFilter(mqParameters);
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("addFilter", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector.
     */
    public synchronized Object addVariant(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("addVariant"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);

        try
        {
            m_session.addVariant(mqParameters);
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("addVariant", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector.
     */
    public synchronized Object updateFilter(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("updateFilter"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);

        try
        {
            m_session.updateFilter(mqParameters);
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("updateFilter", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector.
     */
    public synchronized Object updateVariant(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("updateVariant"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);

        try
        {
            m_session.updateVariant(mqParameters);
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("updateVariant", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector.
     */
    public synchronized Object deleteFilter(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("deleteFilter"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);

        try
        {
            m_session.deleteFilter(mqParameters);
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("deleteFilter", result);

        return result;
    }

    /**
     * @param parms - A vector with the parameters input by the user in the console.
     * @return      - The result vector.
     */
    public synchronized Object deleteVariant(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("deleteVariant"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);

        try
        {
            m_session.deleteVariant(mqParameters);
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("deleteVariant", result);

        return result;
    }

    /**
     * @param parms - A vector whose first element is the user profile message.
     * @return      - The result vector.
     */
    public synchronized Object updateUserProfile(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("updateUserProfile"));

        Vector result = new Vector();
        KxmMessage message = (KxmMessage)parms.get(0);

        try
        {
            // Here the first parameter is a KxmMessage, not a table; anything else fails the cast
            // outside the try.
            m_session.updateUserProfile(message);
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("updateUserProfile", result);

        return result;
    }

    /**
     * @param parms - A vector whose first element is the global profile message.
     * @return      - The result vector.
     */
    public synchronized Object updateGlobalProfile(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("updateGlobalProfile"));

        Vector result = new Vector();
        KxmMessage message = (KxmMessage)parms.get(0);
        try
        {
            m_session.updateGlobalProfile(message);
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("updateGlobalProfile", result);

        return result;
    }

    /**
     * @param qId    - The queue reference obtained originally from the console.
     *                 This parameter is used for retrieving the queue object from a table.
     * @param parms  - The user parameters input in the console.
     * @return       - The messages information that will be sent to the console.
     */
    public synchronized Object peek(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("peek"));

        Vector result = new Vector();
        Vector list = new Vector();
        boolean isReplace = false;
        String connId, modeTag;

        Hashtable peekParms = (Hashtable)parms.get(0);

        try
        {
            // The client may pass a connection reference under ConnId, which is swapped in place
            // for the connection object itself. An unknown reference ends the peek with
            // KXY_ERR_CONN_ID before anything else changes.
            if ((connId = (String)peekParms.remove("ConnId")) != null)
            peekParms.put("ConnId",getObjectRef(connId));

            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);
            if ((modeTag = (String)peekParms.get("Mode")) != null)
            {
                // Buffer or Full mode, in any letter case, re-peeks messages the client already
                // holds references for. In those modes the existing references are kept and no new
                // ones are issued.
                if (modeTag.equalsIgnoreCase("Buffer") || modeTag.equalsIgnoreCase("Full"))
                isReplace = true;
            }

            if (!isReplace)
            {
                // In other modes the references from the previous peek are released first, so
                // m_object drops the messages the new peek replaces.
                Vector peeked = ((kxyQueue)queue).m_peekedMessages;
                for (int i = 0; i < peeked.size(); i++)
                {
                    removeObjectRef(((kxyMessage)peeked.get(i)).m_remoteId);
                }
            }

            kxyMessage[] msg = queue.peek(peekParms);
            Vector encoded;

            for (int i = 0; i < msg.length; i++)
            {
                if (!isReplace)
                {
                    // Each returned message gets a fresh reference, kept on the message as
                    // m_remoteId; find, read and paste later work through that field.
                    msg[i].m_remoteId = addObjectRef(msg[i]);
                }
                // A message whose encoding yields null is left out of the list but keeps its
                // reference.
                encoded = msg[i].encodeXML(true, msg[i].m_columnHeaderFilter, (kxyQueue)queue);
                if (encoded != null)
                list.add(encoded);
            }

            result.add("Success");
            result.add(list);

        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("peek", result);

        return result;
    }

    /**
     * @param qId   - The queue reference obtained originally from the console.
     *                This parameter is used for retrieving the queue object from a table.
     * @param parms - The user parameters input in the console.
     * @return      - The messages information that will be sent to the console.
     */
    public synchronized Object refresh(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("refresh"));

        Vector result = new Vector();
        Vector list = new Vector();

        Hashtable peekParms = (Hashtable)parms.get(0);
        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);
            // Unlike peek there is no mode choice. All references from the previous peek are
            // released and every refreshed message is registered anew.
            Vector peeked = ((kxyQueue)queue).m_peekedMessages;
            for (int i = 0; i < peeked.size(); i++)
            {
                removeObjectRef(((kxyMessage)peeked.get(i)).m_remoteId);
            }

            kxyMessage[] msg = queue.refresh(peekParms);
            Vector encoded;

            for (int i = 0; i < msg.length; i++)
            {
                msg[i].m_remoteId = addObjectRef(msg[i]);
                encoded = msg[i].encodeXML(true,msg[i].m_columnHeaderFilter, (kxyQueue)queue);
                if (encoded != null)
                list.add(encoded);
            }

            result.add("Success");
            result.add(list);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("refresh", result);

        return result;
    }

    /**
     * @param qId   - The queue reference.
     * @param parms - A vector with the find parameters.
     * @return      - The result vector with the find data.
     */
    public synchronized Object find(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("find"));

        Vector result = new Vector();
        Hashtable fParms = (Hashtable)parms.get(0);

        try
        {
            kxyIQueue queue =  (kxyIQueue)getObjectRef(qId);
            // queue.find may return null when nothing matches, and then an empty table is sent.
            fParms = queue.find(fParms);

            if (fParms != null)
            {
                // The matched message object is swapped for its reference under ConnId, giving the
                // client the string it passes back in Replace.
                fParms.put ("ConnId",((kxyMessage)fParms.remove("Message")).m_remoteId);
            }
            else
            fParms = new Hashtable();

            result.add("Success");
            result.add(fParms);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("find", result);

        return result;
    }

    /**
     * @param qId   - The queue reference.
     * @param parms - A vector with the replace parameters.
     * @return      - The result vector.
     */
    public synchronized Object replace(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("replace"));

        Vector result = new Vector();

        Hashtable rParms = (Hashtable)parms.get(0);

        try
        {
            kxyIQueue queue =  (kxyIQueue)getObjectRef(qId);
            // ConnId arrives as a message reference and is replaced in place by the message object
            // before queue.replace runs. An unknown reference fails with KXY_ERR_CONN_ID.
            rParms.put("ConnId",(kxyMessage)getObjectRef((String)rParms.get("ConnId")));
            queue.replace(rParms);

            // Success carries an empty table.
            Hashtable ptable = new Hashtable();

            result.add("Success");
            result.add(ptable);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("replace", result);

        return result;
    }

    /**
     * @param qId   - The queue reference.
     * @param parms - A vector with the apply parameters.
     * @return      - The result vector with the completion count.
     */
    public synchronized Object apply(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("apply"));

        Vector result = new Vector();
        int count;
        Hashtable rParms = (Hashtable)parms.get(0);

        try
        {
            kxyIQueue queue =  (kxyIQueue)getObjectRef(qId);
            // queue.apply returns the completion count. Replaces is copied from the parameter
            // table after the call, so any value queue.apply stores there is what the client sees.
            count = queue.apply(rParms);
            Hashtable ptable = new Hashtable();
            ptable.put("ReturnCode", "Success");
            ptable.put("Replaces", rParms.get("Replaces"));
            ptable.put("Completion", count + "");
            // This result's first element is a table with ReturnCode Success instead of the string
            // Success. Load, unload, forward, copy, cut, paste, update, read and write also answer
            // with such a table first, while errors still use "Exception" and the Throwable.
            result.add(ptable);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("apply", result);

        return result;
    }

    /**
     * @param qId   - The queue reference.
     * @param parms - A vector with the message reference and the parameters.
     * @return      - The result vector with the hexadecimal value.
     */
    public synchronized Object getHexaDecimal(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getHexaDecimal"));

        Vector result = new Vector();

        Hashtable rParms = (Hashtable)parms.get(0);

        try
        {
            kxyIQueue queue =  (kxyIQueue)getObjectRef(qId);
            // The message reference travels under ConnId. It is removed and replaced by the
            // resolved object under Message, the key the queue call receives.
            rParms.put("Message",(kxyMessage)getObjectRef((String)rParms.remove("ConnId")));
            String value = queue.getHexaDecimal(rParms);

            Hashtable ptable = new Hashtable();
            ptable.put("Value", value);

            result.add("Success");
            result.add(ptable);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getHexaDecimal", result);

        return result;
    }

    /**
     * @param parms - A vector with the value parameters.
     * @return      - The result vector with the hexadecimal value.
     */
    public synchronized Object getHexaValue(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getHexaValue"));

        Vector result = new Vector();

        Hashtable rParms = (Hashtable)parms.get(0);

        try
        {
            // Converted by a static kxyMQSeriesQueue method; no queue or message reference is
            // resolved.
            String value = kxyMQSeriesQueue.getHexaValue(rParms);
            Hashtable ptable = new Hashtable();
            ptable.put("Value", value);

            result.add("Success");
            result.add(ptable);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getHexaValue", result);

        return result;
    }

    /**
     * @param parms - A vector with the value parameters.
     * @return      - The result vector with the text value and its type.
     */
    public synchronized Object getTextValue(Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("getTextValue"));

        Hashtable rParms = (Hashtable)parms.get(0);
        Vector result = new Vector();

        try
        {
            String value = kxyMQSeriesQueue.getTextValue(rParms);

            Hashtable ptable = new Hashtable();
            ptable.put("Value",value);
            // Type is echoed from the parameter table as it stands after the conversion.
            ptable.put("Type", rParms.get("Type"));

            result.add("Success");
            result.add(ptable);
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("getTextValue", result);

        return result;
    }

    /**
     * @param qId   - The queue reference.
     * @param parms - A vector with the message reference and the parameters.
     * @return      - The result vector.
     */
    public synchronized Object setHexaDecimal(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("setHexaDecimal"));

        Vector result = new Vector();

        Hashtable rParms = (Hashtable)parms.get(0);

        try
        {
            kxyIQueue queue =  (kxyIQueue)getObjectRef(qId);
            rParms.put("Message",(kxyMessage)getObjectRef((String)rParms.remove("ConnId")));
            queue.setHexaDecimal(rParms);

            result.add("Success");
        }
        catch(Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("setHexaDecimal", result);

        return result;
    }

    /**
     * @param connId - The connection identifier.
     * @param parms  - The parameters that are set up in the console.
     * @return       - The information messages and/or error warnings that will be
     *                 set to the console.
     */
    public synchronized Object accessQueue(String connId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("accessQueue"));

        Vector result = new Vector();
        Hashtable mqParameters = (Hashtable)parms.get(0);
        try
        {
            kxyIBackendConnection backend = (kxyIBackendConnection)getObjectRef(connId);
            kxyIQueue queue = backend.accessQueue(mqParameters);
            // The opened queue is registered like connections and messages, and its reference is
            // the id of later Peek, Read, Write and CloseQueue requests.
            String queueId = addObjectRef(queue);
            result.add("Success");
            result.add(queueId);

            // m_isDLQ is read through kxyQueue, so the queue returned must be a kxyQueue. The
            // third element is "Yes" or "No".
            result.add(((kxyQueue)queue).m_isDLQ ? "Yes" : "No");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("accessQueue", result);

        return result;
    }

    /**
     * @param qId - The queue reference.
     * @return    - The result vector.
     */
    public synchronized Object closeQueue(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("closeQueue"));

        Vector result = new Vector();
        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);
            // The message references from the last peek are released first, then the queue is
            // closed and its own reference removed. If close throws, the message references are
            // already gone while the queue reference stays.
            Vector peeked = ((kxyQueue)queue).m_peekedMessages;
            for (int i = 0; i < peeked.size(); i++)
            {
                removeObjectRef(((kxyMessage)peeked.get(i)).m_remoteId);
            }
            queue.close();
            removeObjectRef(qId);
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("closeQueue", result);

        return result;
    }

    /**
     * @param cId - The connection identifier object reference.
     * @return    - Vector with the information that will be set to the user.
     */
    public synchronized Object closeBackend(String cId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("closeBackend"));

        Vector result = new Vector();

        try
        {
            // Only the connection's own reference is removed; queues and messages opened through
            // it keep theirs.
            kxyIBackendConnection connection = (kxyIBackendConnection)getObjectRef(cId);
            connection.close();
            removeObjectRef(cId);

            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("closeBackend", result);

        return result;
    }

    /**
     * @param qId   - The queue reference.
     * @param parms - The parameters that are set up in the console.
     * @return      - The information messages and/or error warnings that will be
     *                set to the console.
     */
    public synchronized Object load(String qId, Vector parms)
    {
        Vector result = new Vector();
        Vector list = new Vector();
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("load"));

        Hashtable loadParms = (Hashtable)parms.get(0);
        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);
            // The references of the previously peeked messages are released before loading. The
            // loaded messages get no references here, and the client sees only the count.
            Vector peeked = ((kxyQueue)queue).m_peekedMessages;
            for (int i = 0; i < peeked.size(); i++)
            {
                removeObjectRef(((kxyMessage)peeked.get(i)).m_remoteId);
            }
            int count = queue.load(loadParms);
            Hashtable ptable = new Hashtable();
            ptable.put("ReturnCode", "Success");
            ptable.put("Completion", count + "");
            result.add(ptable);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("load", result);

        return result;
    }

    /**
     * @param qId   - The queue reference.
     * @param parms - The parameters that are set up in the console.
     * @return      - The information messages and/or error warnings that will be
     *                set to the console.
     */
    public synchronized Object unload(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("unload"));

        Vector result = new Vector();
        int count;
        boolean isRemove = false;

        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);

            Hashtable unloadParms = (Hashtable)parms.get(0);

            String delete = (String)unloadParms.get("Delete");
            // Delete=Yes in any letter case marks the unloaded messages for removal, so their
            // references are released as well.
            if ((delete != null) && (delete.equalsIgnoreCase("Yes")))
            isRemove = true;

            Hashtable msgTable = (Hashtable)unloadParms.get("Messages");

            if (msgTable != null)
            {
                // ConnId is a Vector when several messages are chosen and a single string
                // otherwise, and both become a list. Example: ConnId "7" yields the list ["7"] and
                // a one-element array.
                Object o = msgTable.get("ConnId");
                Vector localList;
                if (o instanceof Vector)
                localList = (Vector)o;
                else
                {
                    localList = new Vector();
                    localList.add(o);
                }

                kxyMessage[] msg = new kxyMessage[localList.size()];

                for (int i = 0; i < localList.size(); i++)
                {
                    String connId = (String)localList.get(i);
                    // Each reference is resolved before it may be removed, so the array still
                    // holds the object. An unknown reference aborts with KXY_ERR_CONN_ID, and
                    // removals already made stay done.
                    msg[i] = (kxyMessage)getObjectRef(connId);
                    if (isRemove)
                    removeObjectRef(connId);
                }

                // The table of references is replaced by the resolved message array under the same
                // Messages key.
                unloadParms.put("Messages", msg);
            }
            else
            {
                if (isRemove)
                {
                    // Without a Messages table the whole peeked set is unloaded, so with Delete
                    // all of its references are released.
                    Vector peeked = ((kxyQueue)queue).m_peekedMessages;
                    for (int i = 0; i < peeked.size(); i++)
                    {
                        removeObjectRef(((kxyMessage)peeked.get(i)).m_remoteId);
                    }
                }
            }

            // The queue receives this backend under RPCBackend along with the other parameters.
            unloadParms.put("RPCBackend",this);
            count = queue.unload(unloadParms);
            Hashtable ptable = new Hashtable();
            ptable.put("ReturnCode", "Success");
            ptable.put("Completion", count + "");
            result.add(ptable);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("unload", result);

        return result;
    }

    /**
     * @param qId - The queue reference.
     * @return    - The result vector.
     */
    public synchronized Object commit(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("commit"));

        Vector result = new Vector();
        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);
            queue.commit();
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("commit", result);

        return result;
    }

    /**
     * @param qId - The queue reference.
     * @return    - The result vector.
     */
    public synchronized Object rollback(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("rollback"));

        Vector result = new Vector();

        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);
            queue.rollback();
            result.add("Success");
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("rollback", result);

        return result;
    }

    /**
     * @param qId - The queue reference.
     * @return    - The result vector with the completion count.
     */
    public synchronized Object forward(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("forward"));

        Vector result = new Vector();
        Vector list;
        int count;

        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);

            Hashtable forwardParms = (Hashtable)parms.get(0);
            // Unlike unload, Messages is required here: a missing table causes
            // NullPointerException and an Exception result.
            Hashtable msgTable = (Hashtable)forwardParms.get("Messages");

            Object o = msgTable.get("ConnId");
            if (o instanceof Vector)
            list = (Vector)o;
            else
            {
                list = new Vector();
                list.add(o);
            }

            kxyMessage[] msg = new kxyMessage[list.size()];

            for (int i = 0; i < list.size(); i++)
            {
                msg[i] = (kxyMessage)getObjectRef((String)list.get(i));
            }

            // Forward passes the whole parameter table with the array under Messages, while copy
            // passes only the array. Neither releases the references.
            forwardParms.put("Messages", msg);
            count = queue.forward(forwardParms);

            Hashtable ptable = new Hashtable();
            ptable.put("ReturnCode", "Success");
            ptable.put("Completion", count + "");
            result.add(ptable);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("forward", result);

        return result;
    }

    /**
     * @param qId - The queue reference.
     * @return    - The result vector with the completion count.
     */
    public synchronized Object copy(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("copy"));

        Vector result = new Vector();
        Vector list;
        int count;

        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);

            Hashtable copyParms = (Hashtable)parms.get(0);
            Hashtable msgTable = (Hashtable)copyParms.get("Messages");

            // Same normalising of a single or multiple ConnId as forward; the resolved references
            // stay registered.
            Object connId = msgTable.get("ConnId");

            if (connId instanceof Vector)
            list = (Vector)connId;
            else
            {
                list = new Vector();
                list.add(connId);
            }

            kxyMessage[] msg = new kxyMessage[list.size()];

            for (int i = 0; i < list.size(); i++)
            {
                msg[i] = (kxyMessage)getObjectRef((String)list.get(i));
            }

            count = queue.copy(msg);

            Hashtable ptable = new Hashtable();
            ptable.put("ReturnCode", "Success");
            ptable.put("Completion", count + "");
            result.add(ptable);

        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("copy", result);

        return result;
    }

    /**
     * @param qId - The queue reference.
     * @return    - The result vector with the completion count.
     */
    public synchronized Object cut(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("cut"));

        Vector result = new Vector();
        Vector connIds;

        kxyMessage msg[];
        int count;

        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);
            Hashtable cutParms = (Hashtable)parms.get(0);
            Hashtable msgTable = (Hashtable)cutParms.get("Messages");

            Object connId = msgTable.get("ConnId");

            if (connId instanceof Vector)
            connIds = (Vector)connId;
            else
            {
                connIds = new Vector();
                connIds.add(connId);
            }

            msg = new kxyMessage[connIds.size()];

            for (int i = 0; i < connIds.size(); i++)
            {
                String localConnId = (String)connIds.get(i);
                msg[i] = (kxyMessage)getObjectRef(localConnId);
                // Each reference is removed right after it is resolved and before queue.cut runs.
                // If a later reference is unknown or cut fails, the earlier ones are already gone
                // from m_object.
                removeObjectRef(localConnId);
            }

            count = queue.cut(msg);
            Hashtable ptable = new Hashtable();
            ptable.put("ReturnCode", "Success");
            ptable.put("Completion", count + "");
            result.add(ptable);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("cut", result);

        return result;
    }

    /**
     * @param qId - The queue reference.
     * @return    - The result vector with the completion count and the pasted messages.
     */
    public synchronized Object paste(String qId, Vector parms)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("paste"));

        kxyIQueue queue = null;
        Vector result = new Vector();
        Vector messages = new Vector();
        Vector peeked;
        int index = -1;
        try
        {
            queue = (kxyIQueue)getObjectRef(qId);
            // index records how many messages were peeked before the paste. The array from
            // queue.paste is read as those old messages followed by the pasted ones.
            index = ((kxyQueue)queue).m_peekedMessages.size();
            kxyMessage msg[] = queue.paste((Hashtable)parms.get(0));
            Vector encoded;
            for (int i = 0; i < msg.length; i++)
            {
                // Only entries from index on are new: they get a reference and m_isNew, while
                // earlier ones keep theirs.
                if (i >= index)
                {
                    msg[i].m_remoteId = addObjectRef(msg[i]);
                    msg[i].m_isNew = true;
                }
                encoded = msg[i].encodeXML(true, msg[i].m_columnHeaderFilter, (kxyQueue)queue);
                if (encoded != null)
                messages.add(encoded);
            }

            Hashtable ptable = new Hashtable();
            ptable.put("ReturnCode", "Success");
            // Example: 5 messages peeked before and 8 encoded after gives Completion 3. Entries
            // whose encoding is null are missing from messages and lower this number.
            ptable.put("Completion", (messages.size()-index) + "");
            result.add(ptable);
            result.add(messages);
        }
        catch (Throwable e)
        {
            // index is still -1 when resolving or casting the queue failed, and then nothing is
            // touched. Otherwise messages already appended to m_peekedMessages from index on
            // receive references and m_isNew.
            if (index >= 0)
            {
                peeked = ((kxyQueue)queue).m_peekedMessages;
                for (int i = index; i < peeked.size(); i++)
                {
                    ((kxyMessage)peeked.get(i)).m_remoteId = addObjectRef(peeked.get(i));
                    ((kxyMessage)peeked.get(i)).m_isNew = true;
                }
            }
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("paste", result);

        return result;
    }

    /**
     * @param qId - The queue reference.
     * @return    - The result vector with the completion count.
     */
    public synchronized Object update(String qId, Vector parms)
    {
        Vector result = new Vector();
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("update"));


        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);
            kxyMessage msg;
            // decodeXML builds the message from the raw parms, with this backend passed along.
            msg = queue.decodeXML(parms,this);

            kxyMessage peekedMsg = null;

            String remoteId = msg.m_remoteId;

            // A message from an earlier peek carries its reference: the stored object is fetched
            // and updateControl runs with it before the queue update. A message without a
            // reference goes to the update directly.
            if (remoteId != null)
            {
                peekedMsg = (kxyMessage)getObjectRef(remoteId);
                msg.updateControl(peekedMsg, queue.getMDR(), (kxyQueue)queue);
            }

            int count = queue.update(msg);

            if (count != 0)
            {
                // Only when something was updated does the reference move to the new message
                // object, so later requests using the same string reach the updated one.
                if (remoteId != null)
                replaceObjectRef(remoteId, msg);

                // After a successful update, a buffer larger than twice kxyServer.m_maxRspSize
                // raises KXY_ERR_BUFFER_FULL with m_partialCompletion "1", since the change itself
                // already went through. Example: m_maxRspSize 1000 gives a limit of 2000, which a
                // size of 2001 exceeds and 2000 does not.
                if (((kxyQueue)queue).getBufferSize() > 2*kxyServer.m_maxRspSize)
                {
                    kxyException exception =  kxyException.format("KXY_ERR_BUFFER_FULL");
                    exception.m_partialCompletion = "1";
                    throw exception;
                }
            }

            Hashtable ptable = new Hashtable();
            ptable.put("ReturnCode","Success");
            ptable.put("Completion",count + "");
            result.add(ptable);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("update", result);

        return result;
    }

    /**
     * @param qId - The queue reference.
     * @return    - The result vector with the completion count.
     */
    public synchronized Object read(String qId, Vector parms)
    {
        Vector result = new Vector();
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("read"));

        Vector connIds = null;
        kxyMessage list[] = null;

        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);
            Hashtable readParms = (Hashtable)parms.get(0);
            Hashtable msgTable = (Hashtable)readParms.get("Messages");

            Object connId = msgTable.get("ConnId");
            if (connId instanceof Vector)
            connIds = (Vector)connId;
            else
            {
                connIds = new Vector();
                connIds.add(connId);
            }

            list = new kxyMessage[connIds.size()];

            for (int i = 0; i < connIds.size(); i++)
            {
                // All references are resolved before queue.read, so an unknown one stops the
                // request before any message is read.
                list[i] = (kxyMessage)getObjectRef((String)connIds.get(i));
            }

            int count = queue.read(list);
            for (int i=0; i< connIds.size(); i++)
            {
                // Messages that the read leaves with pending status DEL, in any letter case, lose
                // their references; all others keep them.
                if (list[i].m_pendingStatus.equalsIgnoreCase("DEL"))
                removeObjectRef(list[i].m_remoteId);
            }

            Hashtable ptable = new Hashtable();
            ptable.put("ReturnCode", "Success");
            ptable.put("Completion", count + "");
            result.add(ptable);
        }
        catch (Throwable e)
        {
            if (connIds != null && list != null)
            {
                for (int i=0; i< connIds.size(); i++)
                {
                    // messages whose reference could not be resolved are skipped
                    if (list[i] != null && list[i].m_pendingStatus.equalsIgnoreCase("DEL"))
                    removeObjectRef(list[i].m_remoteId);
                }
            }

            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("read", result);

        return result;
    }

    /**
     * @param qId - The queue reference.
     * @return    - The result vector with the completion count and the new message reference.
     */
    public synchronized Object write(String qId, Vector parms)
    {
        Vector result = new Vector();
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("write"));

        try
        {
            kxyIQueue queue = (kxyIQueue)getObjectRef(qId);
            kxyMessage msg;
            msg = queue.decodeXML(parms,this);

            ((kxyQueue)queue).m_cursor = ((kxyQueue)queue).m_peekedMessages.size();
            // m_cursor is set to the number of peeked messages before and again after the write,
            // so each time it points just past the last entry.
            queue.write(msg);

            ((kxyQueue)queue).m_cursor = ((kxyQueue)queue).m_peekedMessages.size();
            // The written message is registered, and its reference is returned as the second
            // result element.
            String connId = addObjectRef(msg);

            msg.m_remoteId = connId;
            // m_peeked receives the queue's next message sequence number.
            msg.m_peeked = ((kxyQueue)queue).getNextMessageSequenceNumber();
            msg.m_isNew = true;

            // Same buffer limit as in update, checked after the write and after the message was
            // registered, so the partial completion of "1" reports the written message.
            if (((kxyQueue)queue).getBufferSize() > 2*kxyServer.m_maxRspSize)
            {
                kxyException exception =  kxyException.format("KXY_ERR_BUFFER_FULL");
                exception.m_partialCompletion = "1";
                throw exception;
            }

            Hashtable ptable = new Hashtable();
            ptable.put("ReturnCode", "Success");
            ptable.put("Completion", 1 + "");
            result.add(ptable);
            result.add(connId);
        }
        catch (Throwable e)
        {
            result.add("Exception");
            result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("write", result);

        return result;
    }

    /**
     * This method is used for ending the subprocess when the idle clock has exceeded the
     * maximum idle time.
     * @exception kxyException - This exception is thrown if closing the session fails.
     */
    public synchronized void checkIdleTime() throws kxyException
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("checkIdleTime"));


        try
        {
            // All four conditions must hold: active, not on hold, no queued request, and at least
            // kxyServer.m_idle since the last handled request. run calls this after each wait, so
            // a session idle for a full period is closed on a following wake-up.
            if (m_isActive && !m_hold && (requestCount() == 0) && (System.currentTimeMillis() - m_idleClock >= kxyServer.m_idle))
            {
                // Clearing m_isActive ends run's loop once this call returns and makes addRequest
                // refuse new requests.
                m_isActive = false;
                m_session.close();
                // After this, none of the session's connections, queues or messages can be reached
                // by reference through this backend.
                m_object = null;

                kxyServer.m_stderr.println("Idle timeout, " + getName()  + " disconnected");
                // In a secondary process the session removes itself from its parent, and the JVM
                // exits with status 1 once no session is left. In the main process the handle
                // stays in the parent's table until dispatch finds the backend inactive and
                // removes it.
                if (kxyServer.m_port != kxyServer.m_mainPort)
                {
                    m_parent.removeFromTable(m_parent.m_handler,this.getName());

                    if (m_parent.getTableSize(m_parent.m_handler) == 0)
                    {
                        kxyServer.m_stderr.println("Exiting from idle time");
                        System.exit(1);
                    }
                }
                m_parent = null;
            }
        }
        catch (Throwable e)
        {
            throw kxyException.fill(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitVoid("checkIdleTime");
    }

    /**
     * This method is used for closing the session backend and disconnect the user.
     * @param handle    - The connection handle used in the console side.
     * @param immediate - If true, a missing session is not reported as an error.
     */
    public Object disconnect(String handle, boolean immediate)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("disconnect"));

        Vector result = new Vector();
        try
        {
            kxyRPCBackend backend = (kxyRPCBackend)getFromTable(m_handler,handle);

            if (backend != null)
            {
                // The order matters: clearing the flag, signalling m_condition and joining lets
                // run leave its wait and finish any request in progress before the session is
                // closed beneath it.
                backend.setActive(false);
                backend.m_condition.notifySignal();
                // disconnect holds no monitor of this front backend while joining, so other logins
                // and requests are not held up by the wait.
                backend.join();
                backend.m_session.close();
                backend.m_object = null;
                removeFromTable(m_handler, handle);

                kxyServer.m_stderr.println("Disconnected: " + handle);
                // A secondary process exits with status 1 when its last session logs out; the main
                // process keeps running.
                if (getTableSize(m_handler) == 0)
                {
                    if (kxyServer.m_port != kxyServer.m_mainPort)
                    {
                        kxyServer.m_stderr.println("Exiting from disconnect");
                        System.exit(1);
                    }
                }

                result.add("Success");
            }
            else
            {
                // With immediate true, as execute uses after a failed resource check, a missing
                // handle is not an error and the result vector stays empty.
                if (!immediate)
                throw kxyException.format("KXY_ERR_SESSION_CLOSED", handle);
            }
         }
         catch (Throwable e)
         {
             result.add("Exception");
             result.add(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("disconnect", result);

        return result;
    }

    /**
     * This method is used for creating a session backend for the user with the data
     * (password, username, etc.) we have parsed from the data stream, or with the session
     * data stored for the cookie.
     * @param parms  - A vector whose first element holds the session parameters input by the console.
     * @param sessionCookie - The cookie; a new cookie is appended when it is empty.
     * @param prefix - The prefix used for a new cookie.
     * @return       - A vector with the handle id and user information - type, user id.
     */
    public synchronized Object connect(Vector parms, StringBuffer sessionCookie, String prefix)
    {

        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("connect"));

        Vector result = new Vector();
        String username = null;

        Hashtable sessionParms = (Hashtable)parms.get(0);
        kxyRPCBackend backend = null;

        try
        {
            // A new backend thread is created for each login. It stays unregistered and unstarted
            // until the session is built.
            backend = new kxyRPCBackend();
            Hashtable cookieSession;

            // An empty parameter table with a cookie means resuming a session. If the cookie is
            // known, its stored session parameters replace the empty table and the user id is
            // reported back. An unknown cookie leaves the empty table in use.
            if ((sessionParms.size() == 0) && (sessionCookie.length() != 0))
            {
                String cookie = sessionCookie.substring(0);
                if ((cookieSession = (Hashtable)m_cookies.get(cookie)) != null)
                {
                    sessionParms = (Hashtable)cookieSession.get("Session");
                    username = (String)sessionParms.get("UserId");
                }
            }

            // kxySession is built before the backend is registered, so a failure here leaves no
            // handler entry.
            backend.m_session = new kxySession(sessionParms);
            backend.m_parent = this;
            putInTable(m_handler,backend.getName(),backend);
            backend.m_isActive = true;

            // The StringBuffer is shared with the caller, so appending the new cookie is how it
            // reaches the client side.
            if (sessionCookie.length() == 0)
            {
                String cookie = newCookie(prefix, sessionParms);
                sessionCookie.append(cookie);
            }
            else
            {
                String cookie = sessionCookie.substring(0);
                if (m_cookies.get(cookie) == null)
                {
                    // A cookie not known here is registered again with the number after its last
                    // '_' as StartTime; for example "p_3f_123456" gives 123456. A non-numeric tail
                    // throws NumberFormatException, which the catch below handles.
                    int index = cookie.lastIndexOf("_"); index++;
                    Long startTime = new Long(cookie.substring(index));
                    Hashtable oneCookie = new Hashtable();
                    oneCookie.put("StartTime",startTime);
                    oneCookie.put("Session",sessionParms);
                    m_cookies.put(cookie,oneCookie);
                }
                else if (sessionParms.size() > 0)
                {
                    // A known cookie that comes with new login parameters gets them as its stored
                    // session. Its StartTime is kept, so logging in again does not extend its
                    // life.
                    Hashtable oneCookie = (Hashtable)m_cookies.get(cookie);
                    oneCookie.put("Session",sessionParms);
                }
            }


            // The idle clock starts now, giving the session a full idle period before its first
            // request.
            backend.m_idleClock = System.currentTimeMillis();
            if (kxyServer.m_trace)
            kxyServer.m_stderr.println(getName() + ": The idle clock was started <" + new Date(backend.m_idleClock) + ">");

            backend.start();
            kxyServer.m_stderr.println("Connected: " + backend.getName());
            Hashtable handler = new Hashtable();
            handler.put("Handle", backend.getName());
            // Type is reported only when kxyEdit.m_ConnectionType is not "All", compared without
            // regard to case.
            if (!kxyEdit.m_ConnectionType.equalsIgnoreCase("All"))
            handler.put("Type", kxyEdit.m_ConnectionType);

            if (username != null)
            {
                handler.put("UserId",username);
            }

            result.add("Success");
            result.add(handler);
        }
        catch (Throwable e)
        {
            // A backend registered but not started is taken out again, with its session
            if (backend != null && backend.m_session != null && !backend.isAlive())
            {
                removeFromTable(m_handler, backend.getName());
                try { backend.m_session.close(); } catch (Throwable t) { kxyException.trace(t); }
            }
            result.add("Exception");
            result.add(e);
        }
        if(m_Ras1.isOn())
        m_Ras1.ExitObject("connect", result);

        return result;
    }

    /**
     * Processes the queued requests while the backend is active. When there are no requests,
     * it waits for a signal and checks the idle timeout.
     */
    public void run()
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("run"));

        try
        {

            // m_isActive is tested before each request, so after setActive(false) the loop ends
            // once the current request is done.
            while (m_isActive)
            {
                if (requestCount() == 0)
                {
                    // Waits at most kxyServer.m_idle milliseconds for a signal, then checks the
                    // idle timeout whether or not a request arrived.
                    m_condition.waitForSignal(kxyServer.m_idle);
                    checkIdleTime();      // check for idle timeout.
                }
                else
                {
                    // Any request ends a hold, and a Hold request sets it again while it is being
                    // handled.
                    m_hold = false;
                    kxyRPCRequest request = removeRequest();
                    Vector parms = request.m_params;
                    String method = request.m_methodName;

                    // The handler is picked by an exact, case-sensitive match on the method name.
                    // Requests that carry an id pass it as the object reference, and each handler
                    // returns its own result vector.
                    if (method.equals("echo"))
                    request.m_result = echo(parms);
                    else if (method.equals("Hold"))
                    request.m_result = hold(parms);
                    else if (method.equals("CreateConnection"))
                    request.m_result = createConnection(parms);
                    else if (method.equals("ListQueues"))
                    request.m_result = getQueues(request.m_id,parms);
                    else if (method.equals("ListMessageFiles"))
                    request.m_result = getFiles(request.m_id,parms);
                    else if (method.equals("ListMBCS"))
                    request.m_result = getMBCS(request.m_id,parms);
                    else if (method.equals("ListFormats"))
                    request.m_result = getFormats(request.m_id,parms);
                    else if (method.equals("ListResources"))
                    request.m_result = getResources(parms);
                    else if (method.equals("DeleteQueue"))
                    request.m_result = deleteQueue(request.m_id,parms);
                    else if (method.equals("ClearQueue"))
                    request.m_result = clearQueue(request.m_id,parms);
                    else if (method.equals("DisplayQueue"))
                    request.m_result = displayQueue(request.m_id,parms);
                    else if (method.equals("RefreshQueues"))
                    request.m_result = refreshQueues(request.m_id,parms);
                    else if (method.equals("CreateQueue"))
                    request.m_result = createQueue(request.m_id,parms);
                    else if (method.equals("AccessQueue"))
                    request.m_result = accessQueue(request.m_id, parms);
                    else if (method.equals("GetMetadata"))
                    request.m_result = getFormatMetadata(parms);
                    else if (method.equals("GetGlobalProfile"))
                    request.m_result = getGlobalProfile(parms);
                    else if (method.equals("GetUserProfile"))
                    request.m_result = getUserProfile(parms);
                    else if (method.equals("UpdateGlobalProfile"))
                    request.m_result = updateGlobalProfile(parms);
                    else if (method.equals("UpdateUserProfile"))
                    request.m_result = updateUserProfile(parms);
                    else if (method.equals("ValidateDictionary"))
                    request.m_result = validateDictionary(parms);
                    else if (method.equals("GetFilters"))
                    request.m_result = getFilters(parms);
                    else if (method.equals("GetVariants"))
                    request.m_result = getVariants(parms);
                    else if (method.equals("AddFilter"))
                    request.m_result = addFilter(parms);
                    else if (method.equals("AddVariant"))
                    request.m_result = addVariant(parms);
                    else if (method.equals("UpdateFilter"))
                    request.m_result = updateFilter(parms);
                    else if (method.equals("UpdateVariant"))
                    request.m_result = updateVariant(parms);
                    else if (method.equals("DeleteFilter"))
                    request.m_result = deleteFilter(parms);
                    else if (method.equals("DeleteVariant"))
                    request.m_result = deleteVariant(parms);
                    else if (method.equals("Peek"))
                    request.m_result = peek(request.m_id,parms);
                    else if (method.equals("Find"))
                    request.m_result = find(request.m_id,parms);
                    else if (method.equals("Replace"))
                    request.m_result = replace(request.m_id,parms);
                    else if (method.equals("Apply"))
                    request.m_result = apply(request.m_id,parms);
                    else if (method.equals("GetHexaDecimal"))
                    request.m_result = getHexaDecimal(request.m_id,parms);
                    else if (method.equals("GetHexaValue"))
                    request.m_result = getHexaValue(parms);
                    else if (method.equals("GetTextValue"))
                    request.m_result = getTextValue(parms);
                    else if (method.equals("SetHexaDecimal"))
                    request.m_result = setHexaDecimal(request.m_id,parms);
                    else if (method.equals("Refresh"))
                    request.m_result = refresh(request.m_id,parms);
                    else if (method.equals("CloseQueue"))
                    request.m_result = closeQueue(request.m_id,parms);
                    else if (method.equals("CloseBackend"))
                    request.m_result = closeBackend(request.m_id,parms);
                    else if (method.equals("Update"))
                    request.m_result = update(request.m_id,parms);
                    else if (method.equals("Forward"))
                    request.m_result = forward(request.m_id,parms);
                    else if (method.equals("Copy"))
                    request.m_result = copy(request.m_id,parms);
                    else if (method.equals("Cut"))
                    request.m_result = cut(request.m_id,parms);
                    else if (method.equals("Paste"))
                    request.m_result = paste(request.m_id,parms);
                    else if (method.equals("Read"))
                    request.m_result = read(request.m_id, parms);
                    else if (method.equals("Write"))
                    request.m_result = write(request.m_id, parms);
                    else if (method.equals("Commit"))
                    request.m_result = commit(request.m_id,parms);
                    else if (method.equals("Rollback"))
                    request.m_result = rollback(request.m_id,parms);
                    else if (method.equals("Load"))
                    request.m_result = load(request.m_id,parms);
                    else if (method.equals("Unload"))
                    request.m_result = unload(request.m_id,parms);
                    else
                    {
                        // An unknown name gives an Exception result with KXY_ERR_CMD instead of
                        // stopping the loop.
                        Vector result = new Vector();
                        result.add("Exception");
                        result.add(kxyException.format("KXY_ERR_CMD", method));
                        request.m_result = result;
                    }

                    // The request drops its links to its parameters and to this backend before the
                    // signal, so the finished request no longer holds them.
                    request.m_params = null;
                    request.m_backend = null;
                    // Signals the request's own condition after m_result is set, so whatever waits
                    // on it sees the result.
                    request.m_condition.notifySignal();
                    // The idle clock restarts after each request, so checkIdleTime measures from
                    // the end of the last handled request.
                    m_idleClock = System.currentTimeMillis();
                    if (kxyServer.m_trace)
                    kxyServer.m_stderr.println(getName() + ": The idle clock was reset <" + new Date(m_idleClock) + ">");
                }
            }
        }
        catch (Throwable e)
        {
            // An exception escaping a handler or the idle check ends the loop and with it this
            // session thread; only its stack trace is printed.
            kxyServer.m_stderr.println(kxyException.getStackTrace(e));
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitVoid("run");
    }

    /**
     * Handles one raw request buffer: it resets the process idle timer, parses the buffer and
     * checks MQ resources. It routes Login and Logout itself and sends every other operation to
     * the named session backend after a cookie check. The answer is always an XML byte array,
     * built by kxyXML.buildResponse or, when anything throws, by hand as an Exception response.
     */
    public byte[] execute(byte[] dataBuffer, StringBuffer sessionCookie, String prefix)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("execute"));

        Object object = null;
        kxyXML parser = null;
        byte[] byteArray = null;
        boolean isCheckCookie = true;
        try
        {
            // Every request, including Login and requests later refused, counts as activity for
            // the process idle check.
            checkProcess(false);

            parser = new kxyXML(dataBuffer);
            if (kxyServer.m_debug.equalsIgnoreCase("Flow"))
            {
                kxyServer.m_stderr.print(parser.m_operation);
                String flag;

                // In Flow debug mode the operation name is printed, followed by " (Cancel)" when a
                // Hold carries Cancel=Yes.
                if ((parser.m_operation.equals("Hold")) && ((flag = (String)((Hashtable)parser.m_params.get(0)).get("Cancel")) != null) &&
                (flag.equalsIgnoreCase("Yes")))
                kxyServer.m_stderr.print(" (Cancel)");

                kxyServer.m_stderr.println("");
            }

            // A non-empty vector means the connection belongs to another server process or cannot
            // be made here. The client gets that redirect error and its session is closed quietly.
            Vector errorMsg = checkMQResource(parser);

            if (errorMsg.size() == 0)
            {
                if (parser.m_operation.equals("Login"))
                object = connect(parser.m_params, sessionCookie, prefix);
                else if (parser.m_operation.equals("Logout"))
                object = disconnect(parser.m_handle, false);
                else
                {
                    String session = sessionCookie.toString();
                    // Find, Replace and Apply skip the cookie check. Every other operation needs a
                    // cookie that getCookie still knows, or it gets KXY_ERR_SECURITY.
                    if ( (parser.m_operation.equals("Find")) || (parser.m_operation.equals("Replace")) ||
                    (parser.m_operation.equals("Apply")))
                    isCheckCookie = false;

                    if(isCheckCookie && ((session == null) || (getCookie(session) == null)))
                    {
                        object = new Vector();
                        ((Vector)object).add("Exception");
                        ((Vector)object).add(kxyException.format("KXY_ERR_SECURITY"));
                    }
                    else
                    object = dispatch(parser.m_handle,parser.m_objId, parser.m_operation, parser.m_params);
                }
            }
            else
            {
                object = errorMsg;
                // The quiet disconnect closes any session under the handle, and its own result is
                // discarded.
                disconnect(parser.m_handle, true);
            }

            // buildResponse takes the operation name and the result vector, and the input buffer
            // variable is reused to hold the reply.
            dataBuffer = kxyXML.buildResponse(parser.m_operation,(Vector)object);
        }
        catch (Throwable e)
        {
            if (kxyServer.m_debug.equalsIgnoreCase("Flow"))
            kxyServer.m_stderr.println("not valid");
            if (kxyServer.m_trace)
            kxyServer.m_stderr.println(kxyException.getStackTrace(e));
            // Used when parsing, building the response or any earlier step throws. The exception
            // text and stack trace are put into the body as they are.
            String error = "<?xml version=\"1.0\" ?>";
            error += "<Response>";
            error += "<Header>";
            error += "<ReturnCode>" + "Exception" + "</ReturnCode>";
            error += "</Header>";
            error += "<Body>";
            error += "<Explanation>" + e.toString() + "</Explanation>";
            error += "<Type>" + "Java" + "</Type>";
            error += "<StackTrace>" + kxyException.getStackTrace(e) + "</StackTrace>";
            error += "</Body>";
            error += "</Response>";

            // getBytes encodes with the platform default charset.
            dataBuffer = error.getBytes();
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("execute", dataBuffer);
        return dataBuffer;
    }

    /**
     * This method is used for setting the active flag.
     * @param state - A new state for the active flag.
     */
    public synchronized void setActive(boolean state)
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("setActive"));

        // Written under the monitor that addRequest also holds for its active check.
        m_isActive = state;

        if(m_Ras1.isOn())
        m_Ras1.ExitVoid("setActive");
    }

    /**
     * Decides whether a CreateConnection may run in this process. An empty vector lets the request
     * go on; otherwise the vector holds "Exception" and a kxyException whose m_newPort tells the
     * client which port serves the resource.
     */
    public synchronized Vector checkMQResource(kxyXML xml) throws kxyException
    {
        if(m_Ras1.isOn())
        m_Ras1.Entry(new String("checkMQResource"));

        Vector result = new Vector();
        try
        {
            // Only requests on a UNIX platform with MessagingType MQSeries and no ClientConnection
            // key enter the check; every other request passes with an empty vector.
            if (xml.m_operation.equals("CreateConnection") && kxyServer.m_platform.equalsIgnoreCase("UNIX"))
            {
                Hashtable mqParameters = (Hashtable)xml.m_params.get(0);
                String messagingType;
                if (mqParameters != null && (messagingType = (String)mqParameters.get("MessagingType")) != null && messagingType.equals("MQSeries")
                && mqParameters.get("ClientConnection") == null)
                {
                    String resource = (String)mqParameters.get("Resource");
                    // A missing Resource counts as the empty name, so all such requests share one
                    // entry.
                    if (resource == null)
                    resource = "";

                    // The first resource ever seen is bound to this process's own port and passes.
                    // It gets no Process entry, so it is never freed below.
                    if (m_MQResources.size() == 0)
                    {
                        m_MQResources.put(resource, "" + kxyServer.m_port);
                    }
                    else
                    {
                        Process process;
                        if ((process = (Process)m_Processes.get(resource)) != null)
                        {
                            // a finished process frees its resource
                            try
                            {
                                // exitValue returns only for a finished process and throws
                                // IllegalThreadStateException while it still runs. A finished
                                // child frees its resource, so a new process can be launched for
                                // it.
                                process.exitValue();
                                m_Processes.remove(resource);
                                m_MQResources.remove(resource);
                            }
                            catch (IllegalThreadStateException e) {}
                        }

                        if (m_MQResources.get(resource) != null)
                        {
                            // A mapping to this process's own port lets the request go on. A
                            // different port yields MQRC_ANOTHER_Q_MGR_CONNECTED with that port as
                            // the place to reconnect.
                            int port = Integer.parseInt((String)m_MQResources.get(resource));
                            if (port != kxyServer.m_port)
                            {
                                kxyException exception = kxyException.format("KXY_ERR_QM_CONNECT", "" + port, resource);
                                exception.m_completionCode = "" + MQConstants.MQCC_FAILED;
                                exception.m_reasonCode = "" + MQConstants.MQRC_ANOTHER_Q_MGR_CONNECTED;
                                exception.m_errorMessage = kxyException.getErrorMessage(MQConstants.MQRC_ANOTHER_Q_MGR_CONNECTED);
                                exception.m_newPort = "" + port;
                                result.add("Exception");
                                result.add(exception);
                            }
                        }
                        else if (kxyServer.m_mainPort == kxyServer.m_port)
                        {
                            // Only the main server launches children. Example: with m_lastPort
                            // 1920 the child is asked for 1921; if it reports 1925, the resource
                            // is bound to "1925" and the client is sent there.
                            m_lastPort++;
                            launchSecondProcess(resource);
                            m_MQResources.put(resource, "" + m_lastPort);
                            kxyException exception = kxyException.format("KXY_ERR_QM_CONNECT", "" + m_lastPort, resource);
                            exception.m_completionCode = "" + MQConstants.MQCC_FAILED;
                            exception.m_reasonCode = "" + MQConstants.MQRC_ANOTHER_Q_MGR_CONNECTED;
                            exception.m_errorMessage = kxyException.getErrorMessage(MQConstants.MQRC_ANOTHER_Q_MGR_CONNECTED);
                            exception.m_newPort = "" + m_lastPort;
                            result.add("Exception");
                            result.add(exception);
                        }
                        else
                        {
                            // A secondary process never launches children; it sends the client
                            // back to the main port with KXY_ERR_QM_TRY.
                            result.add("Exception");
                            result.add(kxyException.format("KXY_ERR_QM_TRY", "" + kxyServer.m_mainPort, resource));
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // Failures here, including a failed launch, leave as kxyException, and execute's catch
            // then answers with its hand-built Exception XML.
            throw kxyException.fill(e);
        }

        if(m_Ras1.isOn())
        m_Ras1.ExitObject("checkMQResource", result);
        return result;
    }
}
