/*
 * Runs the editor's filter and variant requests against an UnboundID in-memory LDAP directory that
 * start() launches on a loopback port. start() also writes a metadata namespace file into a
 * temporary directory and starts the server with a Filter stanza pointing at the directory. It
 * then logs in two users, alice and bob, and keeps each one's handle and cookie. kxyTestSupport
 * holds only one current cookie, so the alice and bob helpers put the right cookie back before
 * every request, which lets the two users' calls interleave. All tests share one directory, so
 * each test uses its own entry names (ColsA, ColsU, ColsM and so on) to keep them from colliding.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.*;
import static com.rallanix.messages.kxy.kxyTestSupport.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import org.junit.*;
import com.unboundid.ldap.listener.*;
import com.unboundid.ldap.sdk.OperationType;

/** Filters and variants kept in an in-process LDAP directory, through the server's requests. */
public class kxyDSTest
{
    /**
     * Shared by every test; stop() shuts it down after the class.
     */
    static InMemoryDirectoryServer m_directory;
    /**
     * Holds the .mdr namespace files; the validation test adds one here and deletes it again.
     */
    static File m_mdr;
    /**
     * Handles returned by login, and the cookie that was current right after each login.
     */
    static String m_alice, m_aliceCookie, m_bob, m_bobCookie;

    /**
     * Qualified format name in the form :namespace:format, the same form as ":Acme.Orders:Order",
     * which names format Order in Acme.Orders.mdr.
     */
    static final String MQMD = ":CandleInternal.MessageEditor:MQMD";

    @BeforeClass
    public static void start() throws Exception
    {
        // Base DN for the directory; the filter URL at 104 names an entry under it,
        // cn=editor,ou=kxy.
        InMemoryDirectoryServerConfig t_config = new InMemoryDirectoryServerConfig("dc=kxy,dc=example");
        // These credentials match the UserId and Password in the server's Filter stanza.
        t_config.addAdditionalBindCredentials("cn=admin", "secret");
        // Anonymous clients cannot add, modify, delete or search, so the server has to bind with
        // the admin credentials to store or list anything.
        t_config.setAuthenticationRequiredOperationTypes(OperationType.ADD, OperationType.MODIFY,
            OperationType.DELETE, OperationType.SEARCH);
        // Port 0 lets the system choose a free port, which getListenPort reads at 104.
        t_config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getByName("127.0.0.1"), 0, null));
        m_directory = new InMemoryDirectoryServer(t_config);
        // Must listen before 104, because the server's URL needs the chosen port.
        m_directory.startListening();

        // The path is published through kxy.mdr.path before startServer runs.
        m_mdr = Files.createTempDirectory("kxymdr").toFile();
        System.setProperty("kxy.mdr.path", m_mdr.getPath());
        // Acme.Shop defines Order and RushOrder. Both start with a 4-char Kind and end with Note,
        // but RushOrder puts a 10-char Deadline between them; the Peek test depends on that
        // layout.
        kxyTestSupport.write(new File(m_mdr, "Acme.Shop.mdr"), "format Order\n Kind char 4\n Note char *\nend\n"
            + "format RushOrder\n Kind char 4\n Deadline char 10\n Note char *\nend\n");

        kxyTestSupport.startServer("<Namespace>:Acme.Shop</Namespace><Filter><URL>ldap://127.0.0.1:" + m_directory.getListenPort()
            + "/cn=editor,ou=kxy,dc=kxy,dc=example</URL><UserId>cn=admin</UserId><Password>secret</Password></Filter>");
        // login leaves the new session's cookie in m_cookie; forgetCookie clears it so bob's login
        // is not sent with alice's cookie.
        m_alice = kxyTestSupport.login("alice");
        m_aliceCookie = kxyTestSupport.m_cookie;
        kxyTestSupport.forgetCookie();
        m_bob = kxyTestSupport.login("bob");
        m_bobCookie = kxyTestSupport.m_cookie;
    }

    @AfterClass
    public static void stop()
    {
        m_directory.shutDown(true);
    }

    /**
     * Restores alice's cookie first, then posts with a null id because filter and variant
     * operations belong to the session, not to a queue.
     */
    static String alice(String p_operation, String p_body) throws Exception
    {
        kxyTestSupport.m_cookie = m_aliceCookie;
        return kxyTestSupport.post(kxyTestSupport.request(p_operation, m_alice, null, p_body));
    }

    static String bob(String p_operation, String p_body) throws Exception
    {
        kxyTestSupport.m_cookie = m_bobCookie;
        return kxyTestSupport.post(kxyTestSupport.request(p_operation, m_bob, null, p_body));
    }

    /**
     * The explanation comes back with < and > escaped, so they are unescaped before matching texts
     * like "<ColsA> already exists".
     */
    static void fails(String p_response, String p_text)
    {
        assertEquals(p_response, "Exception", kxyTestSupport.value(p_response, "ReturnCode"));
        assertTrue(p_response, kxyTestSupport.value(p_response, "Explanation").replace("&lt;", "<").replace("&gt;", ">")
            .contains(p_text));
    }

    /**
     * Expr is inserted without escaping, so callers write > as &gt; themselves, as at 147.
     */
    static String filter(String p_name, String p_type, String p_format, String p_expr)
    {
        return "<Name>" + p_name + "</Name><Type>" + p_type + "</Type><Format>" + p_format + "</Format><Expr>"
            + p_expr + "</Expr>";
    }

    /**
     * Names are unique across users: bob can read alice's ColsA by name but cannot add a filter or
     * variant under a name she already uses.
     */
    @Test
    public void addedFiltersAndVariantsAreListedWithTheirOwnerAndNamesStayUnique() throws Exception
    {
        ok(alice("AddFilter", filter("HighA", "row", MQMD, "priority &gt; 4 and format = 'MQSTR'")));
        ok(alice("AddFilter", filter("ColsA", "column", MQMD, "priority,format")));
        ok(alice("AddVariant", "<Name>VarA</Name><Format>" + MQMD + "</Format><Filter>HighA</Filter><RealFormat>"
            + ":CandleInternal.MessageEditor:MQDEAD</RealFormat>"));

        // Each entry is listed as an element named after it, with Version 1, Valid true, its Owner
        // and an empty Selector when none was given.
        String t_rsp = ok(alice("GetFilters", ""));
        assertTrue(t_rsp, t_rsp.contains("<HighA Version=\"1\" Valid=\"true\" Owner=\"alice\" Type=\"row\" Selector=\"\" Format=\""
            + MQMD + "\" Expr=\"priority &gt; 4 and format = 'MQSTR'\"/>"));
        assertTrue(t_rsp, t_rsp.contains("<ColsA ") && t_rsp.contains("Expr=\"priority,format\""));
        // With a Name in the body, only that entry is returned.
        t_rsp = ok(bob("GetFilters", "<Name>ColsA</Name>"));
        assertTrue(t_rsp, t_rsp.contains("<ColsA ") && !t_rsp.contains("<HighA "));
        t_rsp = ok(alice("GetVariants", ""));
        assertTrue(t_rsp, t_rsp.contains("<VarA Version=\"1\" Valid=\"true\" Owner=\"alice\" Format=\"" + MQMD
            + "\" Filter=\"HighA\" RealFormat=\":CandleInternal.MessageEditor:MQDEAD\"/>"));

        fails(bob("AddFilter", filter("ColsA", "column", MQMD, "priority")), "<ColsA> already exists");
        // A body holding only a Name is enough to hit the duplicate check.
        fails(bob("AddVariant", "<Name>VarA</Name>"), "<VarA> already exists");
    }

    @Test
    public void onlyTheOwnerUpdatesOrDeletesAnExistingEntry() throws Exception
    {
        ok(alice("AddFilter", filter("ColsU", "column", MQMD, "priority")));
        ok(alice("AddVariant", "<Name>VarU</Name><Format>" + MQMD + "</Format><RealFormat>" + MQMD + "</RealFormat>"));

        fails(bob("UpdateFilter", "<Name>ColsU</Name><Expr>format</Expr>"), "owner");
        fails(bob("DeleteFilter", "<Name>ColsU</Name>"), "owner");
        fails(bob("UpdateVariant", "<Name>VarU</Name><Filter>ColsU</Filter>"), "owner");
        fails(bob("DeleteVariant", "<Name>VarU</Name>"), "owner");
        // An unknown name is reported as not existing rather than as an owner mismatch.
        fails(alice("UpdateFilter", "<Name>NoSuch</Name>"), "<NoSuch> does not exist");
        fails(alice("DeleteVariant", "<Name>NoSuch</Name>"), "<NoSuch> does not exist");

        // An update keeps the values it does not name.
        ok(alice("UpdateFilter", "<Name>ColsU</Name><Expr>format,userId</Expr>"));
        // Type and Format were not in the update, so they keep their added values; only Expr
        // changes.
        String t_rsp = ok(alice("GetFilters", "<Name>ColsU</Name>"));
        assertTrue(t_rsp, t_rsp.contains("Type=\"column\" Selector=\"\" Format=\"" + MQMD + "\" Expr=\"format,userId\""));
        ok(alice("UpdateVariant", "<Name>VarU</Name><Filter>ColsU</Filter>"));
        assertTrue(ok(alice("GetVariants", "<Name>VarU</Name>")).contains("Filter=\"ColsU\" RealFormat=\"" + MQMD + "\""));

        // Deleting a filter that a variant has referenced still succeeds here.
        ok(alice("DeleteFilter", "<Name>ColsU</Name>"));
        ok(alice("DeleteVariant", "<Name>VarU</Name>"));
        assertFalse(ok(alice("GetFilters", "")).contains("<ColsU "));
        assertFalse(ok(alice("GetVariants", "")).contains("<VarU "));
        fails(alice("DeleteFilter", "<Name>ColsU</Name>"), "<ColsU> does not exist");
    }

    /**
     * A column filter's comma-separated Expr selects which properties GetMetadata returns; passing
     * a row filter is refused.
     */
    @Test
    public void metadataThroughAColumnFilterHasOnlyItsFields() throws Exception
    {
        ok(alice("AddFilter", filter("ColsM", "column", MQMD, "priority,userId")));
        ok(alice("AddFilter", filter("RowM", "row", MQMD, "priority = 1")));

        String t_rsp = kxyTestSupport.value(ok(alice("GetMetadata", "<Name>MQMD</Name><Filter>ColsM</Filter>")), "Properties");
        assertTrue(t_rsp, t_rsp.contains("<priority ") && t_rsp.contains("<userId "));
        assertFalse(t_rsp, t_rsp.contains("<format "));
        fails(alice("GetMetadata", "<Name>MQMD</Name><Filter>RowM</Filter>"), "not a column filter");
    }

    @Test
    public void validateDictionaryMarksAFilterWhoseFormatIsGoneAsNotValid() throws Exception
    {
        // Written only for this test and deleted at 215 after the entries are added, so OrderCols
        // ends up naming a format that no longer exists.
        File t_namespace = new File(m_mdr, "Acme.Orders.mdr");
        kxyTestSupport.write(t_namespace, "format Order\n  OrderId char 8\n  Quantity int32\nend\n");
        ok(alice("AddFilter", filter("OrderCols", "column", ":Acme.Orders:Order", "OrderId,Quantity")));
        // BadCols keeps an existing format but names a field that MQMD lacks, and it is also
        // expected to be not valid.
        ok(alice("AddFilter", filter("BadCols", "column", MQMD, "priority,noSuchField")));
        ok(alice("AddFilter", filter("GoodRow", "row", MQMD, "priority &gt; 1")));
        // OrderVar's own Format stays MQMD, yet it is expected to come out not valid together with
        // its filter OrderCols.
        ok(alice("AddVariant", "<Name>OrderVar</Name><Format>" + MQMD + "</Format><Filter>OrderCols</Filter><RealFormat>"
            + MQMD + "</RealFormat>"));
        assertTrue(t_namespace.delete());

        // The response has separate Filters and Variants sections; (?s) lets .* match across line
        // breaks.
        String t_rsp = ok(alice("ValidateDictionary", ""));
        assertTrue(t_rsp, t_rsp.matches("(?s).*<Filters>.*<OrderCols [^>]*Valid=\"false\".*</Filters>.*"));
        assertTrue(t_rsp, t_rsp.matches("(?s).*<BadCols [^>]*Valid=\"false\".*"));
        assertTrue(t_rsp, t_rsp.matches("(?s).*<GoodRow [^>]*Valid=\"true\".*"));
        assertTrue(t_rsp, t_rsp.matches("(?s).*<Variants>.*<OrderVar [^>]*Valid=\"false\".*"));
        // The result is stored, and only the owner's entries are checked.
        assertTrue(ok(alice("GetFilters", "<Name>OrderCols</Name>")).contains("Valid=\"false\""));
        assertFalse(ok(bob("ValidateDictionary", "")).contains("<OrderCols "));
    }

    /**
     * Uses alice's session to open an MQSeries connection to QM1, creates the queue and opens it,
     * and returns the queue id (the first String value). CreateQueue fails on an existing queue,
     * so each test passes its own queue name.
     */
    static String queue(String p_name) throws Exception
    {
        kxyTestSupport.m_cookie = m_aliceCookie;
        String t_conn = kxyTestSupport.value(ok(kxyTestSupport.post(kxyTestSupport.request("CreateConnection",
            m_alice, null, "<MessagingType>MQSeries</MessagingType><Resource>QM1</Resource>"))), "String");
        ok(kxyTestSupport.post(kxyTestSupport.request("CreateQueue", m_alice, t_conn, "<QName>" + p_name + "</QName>")));
        return kxyTestSupport.value(ok(kxyTestSupport.post(kxyTestSupport.request("AccessQueue", m_alice, t_conn,
            "<QName>" + p_name + "</QName>"))), "String");
    }

    /**
     * Sends the body as hex: each character becomes one ISO-8859-1 byte and two upper-case hex
     * digits, so "RUSH" becomes 52555348.
     */
    static void write(String p_queue, String p_format, String p_data) throws Exception
    {
        StringBuffer t_hexa = new StringBuffer();
        for (byte t_byte : p_data.getBytes("ISO-8859-1"))
            t_hexa.append(String.format("%02X", t_byte));
        ok(kxyTestSupport.post(kxyTestSupport.request("Write", m_alice, p_queue, "<Header><format>" + p_format
            + "</format></Header><Hexa>" + t_hexa + "</Hexa>")));
    }

    @Test
    public void peekShowsAMessageWhoseVariantFilterHoldsInTheRealFormat() throws Exception
    {
        // A variant before it whose filter cannot be evaluated is passed over
        ok(alice("AddFilter", filter("GoneField", "row", ":Acme.Shop:Order", "Gone = 'x'")));
        ok(alice("AddVariant", "<Name>ARush</Name><Format>:Acme.Shop:Order</Format><Filter>GoneField</Filter>"
            + "<RealFormat>:Acme.Shop:Order</RealFormat>"));
        ok(alice("AddFilter", filter("IsRush", "row", ":Acme.Shop:Order", "Kind = 'RUSH'")));
        ok(alice("AddVariant", "<Name>Rush</Name><Format>:Acme.Shop:Order</Format><Filter>IsRush</Filter>"
            + "<RealFormat>:Acme.Shop:RushOrder</RealFormat>"));
        // The first message has Kind RUSH, so IsRush holds and it is shown as RushOrder: Kind
        // RUSH, the next ten characters as Deadline, and the rest, "ship fast", as Note. The
        // second has Kind SLOW, so it stays an Order with just Kind and Note.
        String t_queue = queue("KXYDS.SHOP");
        write(t_queue, "Order", "RUSH2026-01-01ship fast");
        write(t_queue, "Order", "SLOWjust a note");

        String t_rsp = ok(kxyTestSupport.post(kxyTestSupport.request("Peek", m_alice, t_queue, "")));
        assertTrue(t_rsp, t_rsp.contains("<Body><Kind>RUSH</Kind><Deadline>2026-01-01</Deadline><Note>ship fast</Note></Body>"));
        assertTrue(t_rsp, t_rsp.contains("<Body><Kind>SLOW</Kind><Note>just a note</Note></Body>"));
    }

    @Test
    public void withoutADirectoryTheListsAreEmptyAndPeekWorks() throws Exception
    {
        // m_KXCDIR is static and shared by the server, so it is put back in finally to keep the
        // later tests pointed at the directory.
        String t_url = kxyFreeFormStanza.m_KXCDIR;
        kxyFreeFormStanza.m_KXCDIR = null; // as readConfiguration leaves it without a Filter element
        try
        {
            String t_rsp = ok(alice("GetFilters", ""));
            // With no directory the list is an empty Filters element rather than an error.
            assertTrue(t_rsp, t_rsp.contains("<Filters/>"));
            String t_queue = queue("KXYDS.Q");
            // An MQSTR message can be written as plain Body text instead of Hexa.
            ok(kxyTestSupport.post(kxyTestSupport.request("Write", m_alice, t_queue,
                "<Header><format>MQSTR</format></Header><Body>hello</Body>")));
            t_rsp = ok(kxyTestSupport.post(kxyTestSupport.request("Peek", m_alice, t_queue, "")));
            assertTrue(t_rsp, t_rsp.contains("<Body>hello</Body>"));
        }
        finally
        {
            kxyFreeFormStanza.m_KXCDIR = t_url;
        }
    }
}
