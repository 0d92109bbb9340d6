/*
 * Produces the string that PremiumManager passes to the BillingHelper constructor. It reverses an
 * embedded hex literal and decodes it two hex digits at a time into characters.
 */
package it.mm.android.securememo.premium;

class KeyProvider {

    /**
     * Turns each pair of hex digits into one char: for example, "4d" gives 4*16 + 13 = 77. The
     * loop stops at length - 1, so a trailing odd digit is dropped.
     */
    private String hexToString(String txtInHex)
    {
        StringBuilder out = new StringBuilder();
        char[] chars = txtInHex.toCharArray();
        for (int i = 0; i < chars.length - 1; i += 2)
        {
            out.append((char) (Character.digit(chars[i], 16) * 16 + Character.digit(chars[i + 1], 16)));
        }
        return out.toString();
    }

    private String decodeKey(){

        StringBuilder res = new StringBuilder();

        String s = "a0d02414151444941584f237a4f2a5b2d40785579505d48597b4930346b4a6831675e6a52486230576a7875684774373275725e4a637d434834525b21574f6549433148567d467845357a5a6a67567d4a7677556733385854773957517051726b64455c6c667a733f24497f2a49797c4a795555436668597e6e6877314d45767079684c634e6e4a593276366b2f41514b41756f6a545f205575644343353d457176517a666d6a6f2566545f644739796a56345576726a5251354650795934524978394f284d6875357b24337a4d65527051585a566b4a59746746355d4747676d4939367279447366756654387b28485848353e4e6636445b455b643148754c49434830553f4b64377e6f42357a5460325a644752676d6470516242536f2b674a7f663070777279364b4e47636a74533862376a42525132753a766f4a5573746178776f6776634934644d4b65446361355f6c445647585b466e4647336e61454151434b47634249494d41483151434f4141464541514240377937496b68617b67624e414a694249494d4";

        res.append(s);
        // Reversal runs before decoding, so each hex pair is formed from the literal's digits read
        // from right to left.
        res.reverse();

        return hexToString(res.toString());

    }

    protected String getKey(){
        return decodeKey();
    }

}
