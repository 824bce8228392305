/*
 * Builds a CRAM-MD5 reply: the Base64 challenge is decoded and hashed with the password in the
 * HMAC-MD5 pattern, and the hex digest is joined to the username with a space and Base64-encoded.
 * main prints one sample reply.
 */
package jp.co.pellarex.util;

import jp.co.pellarex.mime.Base64;

public class CramMD5{
    public static void main(String[] arggs){

    	CramMD5 cram = new CramMD5();

        System.out.println(cram.makeResponse(
                "tim"                  ,
                "tanstaaftanstaaf"      ,
                "PDE4OTYuNjk3MTcwOTUyQHBvc3RvZmZpY2UucmVzdG9uLm1jaS5uZXQ+"  ));
    }

    private byte[] do_md5(byte[] key, byte[] data)
    {
        MD5 md5 = new MD5();
        md5.update(key);
        md5.update(data);
        return md5.digest();
    }

    public String makeResponse( String username,      // ユーザー名
                                String password,      // パスワード
                                String challenge          // Base64エンコードされたチャレンジ
                               ) {

        String result_md5 = getDigest(password, challenge);

        Logger.trace("decode=" + result_md5);

        String base = username  + " " + result_md5;

        Logger.trace("base=" + base);

        // The username and digest bytes use the platform default charset.
        return Base64.encode(base.getBytes());
    }

    public String getDigest( String password,      // パスワード
                                String challenge         // Base64エンコードされたチャレンジ
                               ) {

        byte ipad[] = new byte[64];
        Bytes.fillMemory( ipad, (byte)0x36 );
        byte opad[] = new byte[64];
        Bytes.fillMemory( opad, (byte)0x5c );

        byte pass1[] = new byte[64];
        Bytes.zeroMemory(pass1);
        // The key is the password bytes zero-padded to 64; bcopy copies at most 64, so longer
        // passwords are cut off.
        Bytes.bcopy( pass1, password.getBytes() );

        // XOR with the 0x5c and 0x36 pads gives the outer and inner keys; the inner MD5 over the
        // challenge feeds the outer one.
        byte opad_result[] = xor_string(pass1,opad,64);
        byte ipad_result[] = xor_string(pass1,ipad,64);
        byte param2[] = Base64.decode(challenge);
        byte param1[] = do_md5(ipad_result, param2);
        byte resp_array[] = do_md5(opad_result,param1);
        String resp_hex = HexEncoder.encodeBytes(resp_array);
        return resp_hex;
    }

    /**
     * Both buffers must hold at least int_len bytes.
     */
    byte[] xor_string( byte buf1[], byte buf2[], int int_len){

        byte[] return_array = new byte[int_len];

        for(int ii=0; ii<int_len; ii++) {
            return_array[ii] = (byte)(buf1[ii] ^ buf2[ii]);
        }
        return return_array;
    }
}
