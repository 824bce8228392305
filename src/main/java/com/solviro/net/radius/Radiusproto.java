/*
 * Numeric constants for the RADIUS wire format: UDP ports, one-byte packet codes, byte offsets and
 * length limits of the packet header and attributes, password padding rules, attribute type
 * numbers and the enumerated values some attributes carry. The class has no methods or state.
 * Simple_radius_client extends it so it can use the constants unqualified when it builds an
 * Access-Request and checks the reply. Offsets count from the start of the packet or of one
 * attribute.
 */
package com.solviro.net.radius;

// Definitions for 'Remote Authentication Dial-In User Service (RADIUS)' (RFC 2138)

public class Radiusproto
{
    /* UDP port numbers. RADIUS_COMPAT ports are the older defaults. */
    public static final int RADIUS_COMPAT_UDP_PORT          = 1645;
    public static final int RADIUS_COMPAT_ACCOUNTING_UDP_PORT = 1646;
    /**
     * The current pair of ports. Simple_radius_client sends to RADIUS_UDP_PORT when the caller
     * passes port 0. In both the older and the current pair, the accounting port is one above the
     * authentication port.
     */
    public static final int RADIUS_UDP_PORT                 = 1812;
    public static final int RADIUS_ACCOUNTING_UDP_PORT      = 1813;

    /* Codes (1 byte) */
    public static final int CODE_ACCESS_REQUEST             = 1;
    /**
     * Codes occupy the single byte at PACKET_CODE_OFFSET. The client treats only ACCESS_ACCEPT as
     * success, so a correctly signed reply carrying REJECT, CHALLENGE or any other code yields
     * false.
     */
    public static final int CODE_ACCESS_ACCEPT              = 2;
    public static final int CODE_ACCESS_REJECT              = 3;
    public static final int CODE_ACCOUNTING_REQUEST         = 4;
    public static final int CODE_ACCOUNTING_RESPONSE        = 5;
    public static final int CODE_ACCESS_CHALLENGE           = 11;
    public static final int CODE_STATUS_SERVER              = 12;
    public static final int CODE_STATUS_CLIENT              = 13;
    /**
     * 255 is the largest value a one-byte code can hold.
     */
    public static final int CODE_RESERVED                   = 255;

    /* Authenticator (16 byte) */
    public static final int AUTHENTICATOR_LENGTH            = 16;

    /* Password (16 byte multiple, 16 to 128 bytes) */
    public static final int PASSWORD_IS_MULTIPLE_OF         = 16;
    /**
     * Password bytes are resized to a whole number of 16-byte blocks, and each block is XORed with
     * one MD5 digest. rfc2138_password raises a 5-byte password to 16, rounds 20 bytes up to 32
     * and sets anything over 128 to 128. Because 128 is itself a multiple of 16, the result is
     * always between 1 and 8 whole blocks.
     */
    public static final int PASSWORD_MIN_LENGTH             = 16;
    public static final int PASSWORD_MAX_LENGTH             = 128;

    /* Packet (20 to 4096 bytes) */
    public static final int PACKET_CODE_OFFSET              = 0;
    /**
     * Header layout: byte 0 is the code, byte 1 the identifier, bytes 2 and 3 the total length,
     * and bytes 4 to 19 the authenticator. 4 + 16 = 20 gives PACKET_HEADER_LENGTH, where
     * attributes begin.
     */
    public static final int PACKET_IDENTIFIER_OFFSET        = 1;
    public static final int PACKET_LENGTH_OFFSET            = 2;
    public static final int PACKET_AUTHENTICATOR_OFFSET     = 4;
    public static final int PACKET_HEADER_LENGTH            = 20;

    /**
     * The minimum equals the header length, so a packet with no attributes is still accepted. The
     * client also uses PACKET_MAX_LENGTH as the size of its receive buffer. It rejects replies
     * whose length field disagrees with the number of bytes received.
     */
    public static final int PACKET_MIN_LENGTH               = 20;
    public static final int PACKET_MAX_LENGTH               = 4096;

    /* Attribute (2 to 253 bytes) */
    public static final int ATTRIBUTE_TYPE_OFFSET           = 0;
    /**
     * Each attribute is a type byte, then a length byte counting the two header bytes plus the
     * value, then the value starting at offset 2. A four-byte integer attribute is therefore 2 + 4
     * = 6 bytes long.
     */
    public static final int ATTRIBUTE_LENGTH_OFFSET         = 1;
    public static final int ATTRIBUTE_HEADER_LENGTH         = 2;
    public static final int ATTRIBUTE_VALUE_OFFSET          = 2;
    public static final int ATTRIBUTE_LONG_VALUE_LENGTH     = 4;
    /**
     * 253 is the most that fits, because the one-byte length, at most 255, must also cover the 2
     * header bytes.
     */
    public static final int ATTRIBUTE_STRING_MAX_LENGTH     = 253;

    /* Attribute Types */
    public static final byte ATTR_TYPE_USER_NAME            = 1;
    /**
     * Most attribute types are declared as byte so they select the add(Bytebuffer, byte, ...)
     * overloads directly. The enumerated values that follow some types are int because they are
     * written as four-byte attribute values.
     */
    public static final byte ATTR_TYPE_USER_PASSWORD        = 2;
    public static final byte ATTR_TYPE_CHAP_PASSWORD        = 3;
    /**
     * CHAP-Password value layout: a one-byte CHAP identifier at value offset 0, followed by the
     * 16-byte response at offset 1. The value is therefore 17 bytes and the whole attribute 19.
     */
    public static final int ATTR_CHAP_PASSWORD_CHAP_ID_POS  = 0;
    public static final int ATTR_CHAP_PASSWORD_CHAP_ID_LEN  = 1;
    public static final int ATTR_CHAP_PASSWORD_CHAP_RESPONSE_POS= 1;
    public static final int ATTR_CHAP_PASSWORD_CHAP_RESPONSE_LEN= 16;
    public static final byte ATTR_TYPE_NAS_IP_ADDRESS       = 4;
    public static final byte ATTR_TYPE_NAS_PORT             = 5;

    public static final byte ATTR_TYPE_SERVICE_TYPE         = 6;
    /**
     * Service-Type values. The client sends AUTHENTICATE_ONLY (8) as a four-byte value.
     */
    public static final int ATTR_VALUE_SERVICE_LOGIN        = 1;
    public static final int ATTR_VALUE_SERVICE_FRAMED       = 2;
    public static final int ATTR_VALUE_SERVICE_CALLBACK_LOGIN=3;
    public static final int ATTR_VALUE_SERVICE_CALLBACK_FRAMED=4;
    public static final int ATTR_VALUE_SERVICE_OUTBOUND     = 5;
    public static final int ATTR_VALUE_SERVICE_ADMINISTRATIVE=6;
    public static final int ATTR_VALUE_SERVICE_NAS_PROMPT   =7;
    public static final int ATTR_VALUE_SERVICE_AUTHENTICATE_ONLY = 8;
    public static final int ATTR_VALUE_SERVICE_CALLBACK_NAS_PROMPT= 9;

    public static final byte ATTR_TYPE_FRAMED_PROTOCOL      = 7;
    public static final int ATTR_VALUE_FRAMED_PROTOCOL_PPP  = 1;
    public static final int ATTR_VALUE_FRAMED_PROTOCOL_SLIP = 2;
    public static final int ATTR_VALUE_FRAMED_PROTOCOL_ARA  = 3;
    public static final int ATTR_VALUE_FRAMED_PROTOCOL_GANDALF= 4;
    public static final int ATTR_VALUE_FRAMED_PROTOCOL_XYLOGICS= 5;

    public static final int ATTR_TYPE_FRAMED_IP_ADDRESS     = 8;
    /**
     * Written as four-byte values, these negatives go on the wire as 0xFFFFFFFF and 0xFFFFFFFE.
     */
    public static final int ATTR_VALUE_FRAMED_IP_ADDRESS_NEGOTIATED= -1;
    public static final int ATTR_VALUE_FRAMED_IP_ADDRESS_ASSIGNED = -2;
    public static final byte ATTR_TYPE_FRAMED_IP_NETMASK    = 9;
    public static final byte ATTR_TYPE_FRAMED_ROUTING       = 10;
    public static final int ATTR_VALUE_FRAMED_ROUTING_NONE  = 0;
    public static final int ATTR_VALUE_FRAMED_ROUTING_SEND  = 1;
    public static final int ATTR_VALUE_FRAMED_ROUTING_LISTEN= 2;
    public static final int ATTR_VALUE_FRAMED_ROUTING_SEND_LISTEN= 3;

    public static final byte ATTR_TYPE_FILTER_ID            = 11;
    public static final byte ATTR_TYPE_FRAMED_MTU           = 12;
    public static final byte ATTR_TYPE_FRAMED_COMPRESSION   = 13;
    public static final int ATTR_VALUE_FRAMED_COMP_NONE     = 0;
    public static final int ATTR_VALUE_FRAMED_COMP_VJ_TCPIP = 1;
    public static final int ATTR_VALUE_FRAMED_COMP_IPX      = 2;

    public static final byte ATTR_TYPE_LOGIN_IP_HOST        = 14;
    public static final byte ATTR_TYPE_LOGIN_SERVICE        = 15;
    public static final int ATTR_VALUE_LOGIN_SERVICE_TELNET = 1;
    public static final int ATTR_VALUE_LOGIN_SERVICE_RLOGIN = 2;
    public static final int ATTR_VALUE_LOGIN_SERVICE_TCP_CLEAR=2;
    public static final int ATTR_VALUE_LOGIN_SERVICE_PORTMASTER=3;
    public static final int ATTR_VALUE_LOGIN_SERVICE_LAT    = 4;

    public static final byte ATTR_TYPE_LOGIN_TCP_PORT       = 16;
    public static final byte ATTR_TYPE_REPLY_MESSAGE        = 18;
    public static final byte ATTR_TYPE_CALLBACK_NUMBER      = 19;
    public static final byte ATTR_TYPE_CALLBACK_ID          = 20;
    public static final byte ATTR_TYPE_FRAMED_ROUTE         = 22;
    public static final byte ATTR_TYPE_FRAMED_IPX_NETWORK   = 23;
    public static final byte ATTR_TYPE_STATE                = 24;
    public static final byte ATTR_TYPE_CLASS                = 25;
    public static final byte ATTR_TYPE_VENDOR_SPECIFIC      = 26;
    public static final byte ATTR_TYPE_SESSION_TIMEOUT      = 27;
    public static final byte ATTR_TYPE_IDLE_TIMEOUT         = 28;
    public static final byte ATTR_TYPE_TERMINATION_ACTION   = 29;
    public static final int ATTR_VALUE_TERMINATION_DEFAULT  = 0;
    public static final int ATTR_VALUE_TERMINATION_RADIUS_REQUEST = 1;
    public static final byte ATTR_TYPE_CALLED_STATION_ID    = 30;
    public static final byte ATTR_TYPE_CALLING_STATION_ID   = 31;
    public static final byte ATTR_TYPE_NAS_IDENTIFIER       = 32;
    public static final byte ATTR_TYPE_PROXY_STATE          = 33;
    public static final byte ATTR_TYPE_LOGIN_LAT_SERVICE    = 34;
    public static final byte ATTR_TYPE_LOGIN_LAT_NODE       = 35;
    public static final byte ATTR_TYPE_LOGIN_LAT_GROUP      = 36;
    public static final byte ATTR_TYPE_FRAMED_APPLETALK_LINK= 37;
    public static final byte ATTR_TYPE_FRAMED_APPLETALK_NETWORK=38;
    public static final byte ATTR_TYPE_FRAMED_APPLETALK_ZONE= 39;

    /**
     * Accounting types 40 to 51 and their values belong to accounting requests. The simple client
     * builds only Access-Request packets and uses none of them.
     */
    public static final byte ATTR_TYPE_ACCT_STATUS_TYPE     = 40;
    public static final int ATTR_VALUE_ACCT_STATUS_START    = 1;
    public static final int ATTR_VALUE_ACCT_STATUS_STOP     = 2;
    public static final int ATTR_VALUE_ACCT_STATUS_ACCT_ON  = 7;
    public static final int ATTR_VALUE_ACCT_STATUS_ACCT_OFF = 8;
    public static final byte ATTR_TYPE_ACCT_DELAY_TIME      = 41;
    public static final byte ATTR_TYPE_ACCT_INPUT_OCTETS    = 42;
    public static final byte ATTR_TYPE_ACCT_OUTPUT_OCTETS   = 43;
    public static final byte ATTR_TYPE_ACCT_SESSION_ID      = 44;

    public static final byte ATTR_TYPE_ACCT_AUTHENTIC       = 45;
    public static final int ATTR_VALUE_ACCT_AUTHENTIC_RADIUS = 1;
    public static final int ATTR_VALUE_ACCT_AUTHENTIC_LOCAL  = 2;
    public static final int ATTR_VALUE_ACCT_AUTHENTIC_REMOTE = 3;

    public static final byte ATTR_TYPE_ACCT_SESSION_TIME    = 46;
    public static final byte ATTR_TYPE_ACCT_INPUT_PACKETS   = 47;
    public static final byte ATTR_TYPE_ACCT_OUTPUT_PACKETS  = 48;
    public static final byte ATTR_TYPE_ACCT_TERMINATE_CAUSE = 49;

    public static final int ATTR_VALUE_ACCT_TERMINATE_USER_REQUEST         = 1;
    public static final int ATTR_VALUE_ACCT_TERMINATE_LOST_CARRIER         = 2;
    public static final int ATTR_VALUE_ACCT_TERMINATE_LOST_SERVICE         = 3;
    public static final int ATTR_VALUE_ACCT_TERMINATE_IDLE_TIMEOUT         = 4;
    public static final int ATTR_VALUE_ACCT_TERMINATE_SESSION_TIMEOUT      = 5;
    public static final int ATTR_VALUE_ACCT_TERMINATE_ADMIN_RESET          = 6;
    public static final int ATTR_VALUE_ACCT_TERMINATE_ADMIN_REBOOT         = 7;
    public static final int ATTR_VALUE_ACCT_TERMINATE_PORT_ERROR           = 8;
    public static final int ATTR_VALUE_ACCT_TERMINATE_NAS_ERROR            = 9;
    public static final int ATTR_VALUE_ACCT_TERMINATE_NAS_REQUEST          = 10;
    public static final int ATTR_VALUE_ACCT_TERMINATE_NAS_REBOOT           = 11;
    public static final int ATTR_VALUE_ACCT_TERMINATE_PORT_UNNEEDED        = 12;
    public static final int ATTR_VALUE_ACCT_TERMINATE_PORT_PREEMPTED       = 13;
    public static final int ATTR_VALUE_ACCT_TERMINATE_PORT_SUSPENDED       = 14;
    public static final int ATTR_VALUE_ACCT_TERMINATE_SERVICE_UNAVAILABLE  = 15;
    public static final int ATTR_VALUE_ACCT_TERMINATE_CALLBACK             = 16;
    public static final int ATTR_VALUE_ACCT_TERMINATE_USER_ERROR           = 17;
    public static final int ATTR_VALUE_ACCT_TERMINATE_HOST_REQUEST         = 18;

    public static final byte ATTR_TYPE_ACCT_MULTI_SESSION_ID= 50;
    public static final byte ATTR_TYPE_ACCT_LINK_COUNT      = 51;
    public static final byte ATTR_TYPE_CHAP_CHALLENGE       = 60;
    public static final byte ATTR_TYPE_NAS_PORT_TYPE        = 61;

    /**
     * NAS-Port-Type values, carried as four-byte integers in attribute 61.
     */
    public static final int ATTR_VALUE_NAS_PORT_ASYNC       = 0;
    public static final int ATTR_VALUE_NAS_PORT_SYNC        = 1;
    public static final int ATTR_VALUE_NAS_PORT_ISDN_SYNC   = 2;
    public static final int ATTR_VALUE_NAS_PORT_ISDN_ASYNC_V120= 3;
    public static final int ATTR_VALUE_NAS_PORT_ISDN_ASYNC_V110= 4;
    public static final int ATTR_VALUE_NAS_PORT_VIRTUAL     = 5;

    public static final byte ATTR_TYPE_PORT_LIMIT           = 62;
    public static final byte ATTR_TYPE_LOGIN_LAT_PORT       = 63;
}
