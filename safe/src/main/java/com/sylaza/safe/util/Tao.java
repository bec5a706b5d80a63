/*
 * Scrambles a byte array in place, eight bytes at a time, with a reversible bit shuffle chosen by
 * the last three characters of a key string. TaoDecode undoes what TaoEncode does. TaoEncode
 * derives a transform number and a slot permutation from the key, then makes two passes over the
 * data. The first pass covers blocks aligned at offset 0; the second covers blocks shifted by nLen
 * % 8, so together they reach every byte below nLen. Each block goes through RTYang to one of four
 * Yang methods, which rebuild the eight bytes from scattered bits and store them in permuted
 * slots. TaoDecode repeats the key derivation and runs the passes in reverse order through RTYin,
 * whose Yin methods read those slots back; no state is kept between calls.
 */
package com.sylaza.safe.util;

/**
 * Holds only static members, with no instance state.
 */
public class Tao
{	
	/**
	 * Number of transform pairs; the key's last character is taken modulo this to pick one of
	 * Yang1..Yang4 and its matching Yin.
	 */
	static final long nRTCount = 4;
	/**
	 * Takes bit n of v and returns it moved to bit x, so the result is either 0 or 1 << x. The
	 * byte is sign-extended to int, but masking with 1 << n for n in 0..7 drops the extension
	 * bits, so a negative byte still yields 0 or 1 before the final shift. Every Yang and Yin
	 * method builds each output byte by OR-ing eight of these results.
	 */
	static final int MvBit(byte v, int n, int x)
	{
		return ((v & (1 << n)) >> n) << x;
	}

	/**
	 * Same bit move as MvBit, applied to a long value.
	 */
	static final long MvBitLong(long v, int n, int x)
	{
		return ((v & (1 << n)) >> n) << x;
	}

	/**
	 * Same bit move as MvBit, applied to an int value.
	 */
	static final int MvBitInt(int v, int n, int x)
	{
		return ((v & (1 << n)) >> n) << x;
	}
	
	
	/**
	 * Sends funIndex 0..3 to Yang1..Yang4 for the 8-byte block starting at index. Any other value
	 * matches no case and leaves the block unchanged; TaoEncode only passes 0..3.
	 */
	static final void RTYang(int funIndex, byte[] pSrc, int index, int order)
	{
		switch (funIndex)
		{
		case 0:
			Yang1(pSrc, index, order); break;
		case 1:
			Yang2(pSrc, index, order); break;
		case 2:
			Yang3(pSrc, index, order); break;
		case 3:
			Yang4(pSrc, index, order); break;
		}
	}

	/**
	 * Inverse dispatcher: funIndex k selects the Yin method that undoes the Yang method RTYang
	 * picks for the same k, given the same block and order. Values outside 0..3 do nothing.
	 */
	static final void RTYin(int funIndex, byte[] pSrc, int index, int order)
	{
		switch (funIndex)
		{
		case 0:
			Yin1(pSrc, index, order); break;
		case 1:
			Yin2(pSrc, index, order); break;
		case 2:
			Yin3(pSrc, index, order); break;
		case 3:
			Yin4(pSrc, index, order); break;
		}
	}


    /**
     * Transforms the first nLen bytes of pSrc in place. The key needs at least three characters,
     * since its last three are read with charAt. nLen must not exceed pSrc.length, or the last
     * block's indexes run past the array.
     */
    public static final void TaoEncode(byte[] pSrc, long nLen, String strDateKey) 
	{
		// steep is the tail that does not fill a whole block; it becomes the start offset of the
		// second pass. For nLen = 20, steep = 4 and nCount = 2.
		long steep = nLen % 8;
		long nCount = nLen / 8;
		// Input shorter than 8 bytes has no full block and is returned untouched.
		if (nCount == 0)
			return;

		int strLen = strDateKey.length();

		// The last character's code modulo 4 picks the first pass's transform, 0..3.
		long funIndex_1 = strDateKey.charAt(strLen - 1) % nRTCount;
		// The second pass uses the mirrored transform, pairing 0 with 3 and 1 with 2. A last
		// character with code 55 gives 3 (Yang4) for the first pass and 0 (Yang1) for the second.
		long funIndex_2 = 3 - funIndex_1;

		// The second- and third-to-last characters each name a slot 0..7, and those two slots
		// trade places in the block permutation.
		int first = strDateKey.charAt(strLen - 2) % 8;
		int second = strDateKey.charAt(strLen - 3) % 8;

		// Packs an 8-entry permutation into 24 bits, three bits per entry. Field i (bits 3i..3i+2)
		// holds i, except that fields first and second hold each other's value; with first = 2 and
		// second = 5, field 2 holds 5 and field 5 holds 2. If first equals second, the i == first
		// branch stores i itself, giving the identity. Since order is always a permutation of
		// 0..7, each Yang method writes each of its eight slots exactly once.
		int order = 0;
		for (int i = 0; i < 8; i++)
		{
			if (i == first)
				order |= second << (i * 3);
			else if (i == second)
				order |= first << (i * 3);
			else
				order |= i << (i * 3);
		}
		
		// First pass: blocks at 0, 8, 16, … cover bytes 0 through nCount*8 - 1. Blocks within one
		// pass never overlap, so the order they are visited in does not matter.
		for (int i = 0; i < nCount; i++)
		{
			RTYang((int)funIndex_1, pSrc, (i << 3), order);
		}
		
		// Second pass: blocks shifted by steep, so the last one ends at nLen - 1. For nLen = 20,
		// the first pass covers 0..15 and this one covers 4..19, so bytes 16..19 are reached and
		// bytes 4..15 are transformed twice. When nLen is a multiple of 8, both passes hit the
		// same blocks.
		for (int i = 0; i < nCount; i++)
		{
			RTYang((int)funIndex_2, pSrc, (int)((i << 3) + steep), order);
		}
	}

	/**
	 * Restores data produced by TaoEncode with the same nLen and key. The key derivation and
	 * permutation match TaoEncode's exactly, so each Yin method reads the slots its Yang partner
	 * wrote.
	 */
	public static final void TaoDecode(byte[] pSrc, long nLen, String strDateKey)
	{
		// nLen must match the encode call; otherwise steep differs and the shifted pass lands on
		// other offsets.
		long steep = nLen % 8;
		long nCount = nLen / 8;
		if (nCount == 0)
			return;

		int strLen = strDateKey.length();

		long funIndex_1 = strDateKey.charAt(strLen - 1) % nRTCount;
		long funIndex_2 = 3 - funIndex_1;

		int first = strDateKey.charAt(strLen - 2) % 8;
		int second = strDateKey.charAt(strLen - 3) % 8;

		int order = 0;
		for (int i = 0; i < 8; i++)
		{
			if (i == first)
				order |= second << (i * 3);
			else if (i == second)
				order |= first << (i * 3);
			else
				order |= i << (i * 3);
		}
		
		// The shifted pass is undone first because it was applied last. Where the two passes
		// overlap, undoing them in encode order would hand each Yin method bytes that are still
		// partly transformed.
		for (int i = 0; i < nCount; i++)
		{
			RTYin((int)funIndex_2, pSrc, (int)((i << 3) + steep), order);
		}
		
		// Undoing the aligned pass last returns every byte to its original value.
		for (int i = 0; i < nCount; i++)
		{
			RTYin((int)funIndex_1, pSrc, (i << 3), order);
		}
	}
	/**
	 * Treats the eight bytes at index as an 8x8 bit matrix and transposes it. The output for
	 * source bit b collects bit b of bytes 0..7, with byte 0 in bit 7 and byte 7 in bit 0, and is
	 * stored in the slot named by field b of order. With the identity order, the byte built from
	 * all top bits lands at index + 7.
	 */
	static final void Yang1(byte[] pSrc, int index, int order)
	{
		// All eight bytes are copied to locals before any write. The writes go to the same eight
		// positions in permuted order and would otherwise overwrite bytes still needed.
		byte ucSrc0 = pSrc[0 + index];
		byte ucSrc1 = pSrc[1 + index];
		byte ucSrc2 = pSrc[2 + index];
		byte ucSrc3 = pSrc[3 + index];
		byte ucSrc4 = pSrc[4 + index];
		byte ucSrc5 = pSrc[5 + index];
		byte ucSrc6 = pSrc[6 + index];
		byte ucSrc7 = pSrc[7 + index];
		
		// Field 7 of order (bits 21..23) picks the slot for the plane of bit 7; each following
		// statement uses the next lower field for the next lower bit.
		pSrc[((order >> 21) & 0x7) + index] = (byte)(MvBit(ucSrc0, 7, 7)
			| MvBit(ucSrc1, 7, 6)
			| MvBit(ucSrc2, 7, 5)
			| MvBit(ucSrc3, 7, 4)
			| MvBit(ucSrc4, 7, 3)
			| MvBit(ucSrc5, 7, 2)
			| MvBit(ucSrc6, 7, 1)
			| MvBit(ucSrc7, 7, 0));

		pSrc[((order >> 18) & 0x7) + index] = (byte)(MvBit(ucSrc0, 6, 7)
			| MvBit(ucSrc1, 6, 6)
			| MvBit(ucSrc2, 6, 5)
			| MvBit(ucSrc3, 6, 4)
			| MvBit(ucSrc4, 6, 3)
			| MvBit(ucSrc5, 6, 2)
			| MvBit(ucSrc6, 6, 1)
			| MvBit(ucSrc7, 6, 0));

		pSrc[((order >> 15) & 0x7) + index] = (byte)(MvBit(ucSrc0, 5, 7)
			| MvBit(ucSrc1, 5, 6)
			| MvBit(ucSrc2, 5, 5)
			| MvBit(ucSrc3, 5, 4)
			| MvBit(ucSrc4, 5, 3)
			| MvBit(ucSrc5, 5, 2)
			| MvBit(ucSrc6, 5, 1)
			| MvBit(ucSrc7, 5, 0));

		pSrc[((order >> 12) & 0x7) + index] = (byte)(MvBit(ucSrc0, 4, 7)
			| MvBit(ucSrc1, 4, 6)
			| MvBit(ucSrc2, 4, 5)
			| MvBit(ucSrc3, 4, 4)
			| MvBit(ucSrc4, 4, 3)
			| MvBit(ucSrc5, 4, 2)
			| MvBit(ucSrc6, 4, 1)
			| MvBit(ucSrc7, 4, 0));

		pSrc[((order >> 9) & 0x7) + index] = (byte)(MvBit(ucSrc0, 3, 7)
			| MvBit(ucSrc1, 3, 6)
			| MvBit(ucSrc2, 3, 5)
			| MvBit(ucSrc3, 3, 4)
			| MvBit(ucSrc4, 3, 3)
			| MvBit(ucSrc5, 3, 2)
			| MvBit(ucSrc6, 3, 1)
			| MvBit(ucSrc7, 3, 0));

		pSrc[((order >> 6) & 0x7) + index] = (byte)(MvBit(ucSrc0, 2, 7)
			| MvBit(ucSrc1, 2, 6)
			| MvBit(ucSrc2, 2, 5)
			| MvBit(ucSrc3, 2, 4)
			| MvBit(ucSrc4, 2, 3)
			| MvBit(ucSrc5, 2, 2)
			| MvBit(ucSrc6, 2, 1)
			| MvBit(ucSrc7, 2, 0));

		pSrc[((order >> 3) & 0x7) + index] = (byte)(MvBit(ucSrc0, 1, 7)
			| MvBit(ucSrc1, 1, 6)
			| MvBit(ucSrc2, 1, 5)
			| MvBit(ucSrc3, 1, 4)
			| MvBit(ucSrc4, 1, 3)
			| MvBit(ucSrc5, 1, 2)
			| MvBit(ucSrc6, 1, 1)
			| MvBit(ucSrc7, 1, 0));

		pSrc[((order >> 0) & 0x7) + index] = (byte)(MvBit(ucSrc0, 0, 7)
			| MvBit(ucSrc1, 0, 6)
			| MvBit(ucSrc2, 0, 5)
			| MvBit(ucSrc3, 0, 4)
			| MvBit(ucSrc4, 0, 3)
			| MvBit(ucSrc5, 0, 2)
			| MvBit(ucSrc6, 0, 1)
			| MvBit(ucSrc7, 0, 0));
	}

	/**
	 * Reverses Yang1. ucSrcK is read from the slot in field 7 - K, so it holds the plane of bit 7
	 * - K. Output byte j then takes bit 7 - j of each ucSrcK into bit 7 - K; that bit is bit 7 - K
	 * of original byte j, so byte j is rebuilt exactly.
	 */
	static final void Yin1(byte[] pSrc, int index, int order)
	{
		// Reading through order into locals before writing index + 0..7 keeps later reads from
		// seeing bytes already overwritten, since the permuted slots are the same eight positions.
		byte ucSrc0 = pSrc[((order >> 21) & 0x7) + index];
		byte ucSrc1 = pSrc[((order >> 18) & 0x7) + index];
		byte ucSrc2 = pSrc[((order >> 15) & 0x7) + index];
		byte ucSrc3 = pSrc[((order >> 12) & 0x7) + index];
		byte ucSrc4 = pSrc[((order >> 9) & 0x7) + index];
		byte ucSrc5 = pSrc[((order >> 6) & 0x7) + index];
		byte ucSrc6 = pSrc[((order >> 3) & 0x7) + index];
		byte ucSrc7 = pSrc[((order >> 0) & 0x7) + index];
		
		pSrc[0 + index] = (byte)(MvBit(ucSrc0, 7, 7)
			| MvBit(ucSrc1, 7, 6)
			| MvBit(ucSrc2, 7, 5)
			| MvBit(ucSrc3, 7, 4)
			| MvBit(ucSrc4, 7, 3)
			| MvBit(ucSrc5, 7, 2)
			| MvBit(ucSrc6, 7, 1)
			| MvBit(ucSrc7, 7, 0));

		pSrc[1 + index] = (byte)(MvBit(ucSrc0, 6, 7)
			| MvBit(ucSrc1, 6, 6)
			| MvBit(ucSrc2, 6, 5)
			| MvBit(ucSrc3, 6, 4)
			| MvBit(ucSrc4, 6, 3)
			| MvBit(ucSrc5, 6, 2)
			| MvBit(ucSrc6, 6, 1)
			| MvBit(ucSrc7, 6, 0));

		pSrc[2 + index] = (byte)(MvBit(ucSrc0, 5, 7)
			| MvBit(ucSrc1, 5, 6)
			| MvBit(ucSrc2, 5, 5)
			| MvBit(ucSrc3, 5, 4)
			| MvBit(ucSrc4, 5, 3)
			| MvBit(ucSrc5, 5, 2)
			| MvBit(ucSrc6, 5, 1)
			| MvBit(ucSrc7, 5, 0));

		pSrc[3 + index] = (byte)(MvBit(ucSrc0, 4, 7)
			| MvBit(ucSrc1, 4, 6)
			| MvBit(ucSrc2, 4, 5)
			| MvBit(ucSrc3, 4, 4)
			| MvBit(ucSrc4, 4, 3)
			| MvBit(ucSrc5, 4, 2)
			| MvBit(ucSrc6, 4, 1)
			| MvBit(ucSrc7, 4, 0));

		pSrc[4 + index] = (byte)(MvBit(ucSrc0, 3, 7)
			| MvBit(ucSrc1, 3, 6)
			| MvBit(ucSrc2, 3, 5)
			| MvBit(ucSrc3, 3, 4)
			| MvBit(ucSrc4, 3, 3)
			| MvBit(ucSrc5, 3, 2)
			| MvBit(ucSrc6, 3, 1)
			| MvBit(ucSrc7, 3, 0));

		pSrc[5 + index] = (byte)(MvBit(ucSrc0, 2, 7)
			| MvBit(ucSrc1, 2, 6)
			| MvBit(ucSrc2, 2, 5)
			| MvBit(ucSrc3, 2, 4)
			| MvBit(ucSrc4, 2, 3)
			| MvBit(ucSrc5, 2, 2)
			| MvBit(ucSrc6, 2, 1)
			| MvBit(ucSrc7, 2, 0));

		pSrc[6 + index] = (byte)(MvBit(ucSrc0, 1, 7)
			| MvBit(ucSrc1, 1, 6)
			| MvBit(ucSrc2, 1, 5)
			| MvBit(ucSrc3, 1, 4)
			| MvBit(ucSrc4, 1, 3)
			| MvBit(ucSrc5, 1, 2)
			| MvBit(ucSrc6, 1, 1)
			| MvBit(ucSrc7, 1, 0));

		pSrc[7 + index] = (byte)(MvBit(ucSrc0, 0, 7)
			| MvBit(ucSrc1, 0, 6)
			| MvBit(ucSrc2, 0, 5)
			| MvBit(ucSrc3, 0, 4)
			| MvBit(ucSrc4, 0, 3)
			| MvBit(ucSrc5, 0, 2)
			| MvBit(ucSrc6, 0, 1)
			| MvBit(ucSrc7, 0, 0));
	}

	/**
	 * Transposes like Yang1, except that bytes 1, 3, 5 and 7 contribute the partner bit of each
	 * pair: 7 with 6, 5 with 4, 3 with 2, 1 with 0. The plane stored via field 7 therefore holds
	 * bit 7 of bytes 0, 2, 4, 6 and bit 6 of bytes 1, 3, 5, 7.
	 */
	static final void Yang2(byte[] pSrc, int index, int order)
	{
		byte ucSrc0 = pSrc[0 + index];
		byte ucSrc1 = pSrc[1 + index];
		byte ucSrc2 = pSrc[2 + index];
		byte ucSrc3 = pSrc[3 + index];
		byte ucSrc4 = pSrc[4 + index];
		byte ucSrc5 = pSrc[5 + index];
		byte ucSrc6 = pSrc[6 + index];
		byte ucSrc7 = pSrc[7 + index];
		
		// Even bytes use the field's own bit; odd bytes use its pair partner.
		pSrc[((order >> 21) & 0x7) + index] = (byte)(MvBit(ucSrc0, 7, 7)
			| MvBit(ucSrc1, 6, 6)
			| MvBit(ucSrc2, 7, 5)
			| MvBit(ucSrc3, 6, 4)
			| MvBit(ucSrc4, 7, 3)
			| MvBit(ucSrc5, 6, 2)
			| MvBit(ucSrc6, 7, 1)
			| MvBit(ucSrc7, 6, 0));

		pSrc[((order >> 18) & 0x7) + index] = (byte)(MvBit(ucSrc0, 6, 7)
			| MvBit(ucSrc1, 7, 6)
			| MvBit(ucSrc2, 6, 5)
			| MvBit(ucSrc3, 7, 4)
			| MvBit(ucSrc4, 6, 3)
			| MvBit(ucSrc5, 7, 2)
			| MvBit(ucSrc6, 6, 1)
			| MvBit(ucSrc7, 7, 0));

		pSrc[((order >> 15) & 0x7) + index] = (byte)(MvBit(ucSrc0, 5, 7)
			| MvBit(ucSrc1, 4, 6)
			| MvBit(ucSrc2, 5, 5)
			| MvBit(ucSrc3, 4, 4)
			| MvBit(ucSrc4, 5, 3)
			| MvBit(ucSrc5, 4, 2)
			| MvBit(ucSrc6, 5, 1)
			| MvBit(ucSrc7, 4, 0));

		pSrc[((order >> 12) & 0x7) + index] = (byte)(MvBit(ucSrc0, 4, 7)
			| MvBit(ucSrc1, 5, 6)
			| MvBit(ucSrc2, 4, 5)
			| MvBit(ucSrc3, 5, 4)
			| MvBit(ucSrc4, 4, 3)
			| MvBit(ucSrc5, 5, 2)
			| MvBit(ucSrc6, 4, 1)
			| MvBit(ucSrc7, 5, 0));

		pSrc[((order >> 9) & 0x7) + index] = (byte)(MvBit(ucSrc0, 3, 7)
			| MvBit(ucSrc1, 2, 6)
			| MvBit(ucSrc2, 3, 5)
			| MvBit(ucSrc3, 2, 4)
			| MvBit(ucSrc4, 3, 3)
			| MvBit(ucSrc5, 2, 2)
			| MvBit(ucSrc6, 3, 1)
			| MvBit(ucSrc7, 2, 0));

		pSrc[((order >> 6) & 0x7) + index] = (byte)(MvBit(ucSrc0, 2, 7)
			| MvBit(ucSrc1, 3, 6)
			| MvBit(ucSrc2, 2, 5)
			| MvBit(ucSrc3, 3, 4)
			| MvBit(ucSrc4, 2, 3)
			| MvBit(ucSrc5, 3, 2)
			| MvBit(ucSrc6, 2, 1)
			| MvBit(ucSrc7, 3, 0));

		pSrc[((order >> 3) & 0x7) + index] = (byte)(MvBit(ucSrc0, 1, 7)
			| MvBit(ucSrc1, 0, 6)
			| MvBit(ucSrc2, 1, 5)
			| MvBit(ucSrc3, 0, 4)
			| MvBit(ucSrc4, 1, 3)
			| MvBit(ucSrc5, 0, 2)
			| MvBit(ucSrc6, 1, 1)
			| MvBit(ucSrc7, 0, 0));

		pSrc[((order >> 0) & 0x7) + index] = (byte)(MvBit(ucSrc0, 0, 7)
			| MvBit(ucSrc1, 1, 6)
			| MvBit(ucSrc2, 0, 5)
			| MvBit(ucSrc3, 1, 4)
			| MvBit(ucSrc4, 0, 3)
			| MvBit(ucSrc5, 1, 2)
			| MvBit(ucSrc6, 0, 1)
			| MvBit(ucSrc7, 1, 0));
	}

	/**
	 * Reverses Yang2 with the Yin1 transpose. For odd output bytes 1, 3, 5 and 7, destination
	 * positions are swapped in pairs, which sends the traded bits back to their own places.
	 */
	static final void Yin2(byte[] pSrc, int index, int order)
	{
		byte ucSrc0 = pSrc[((order >> 21) & 0x7) + index];
		byte ucSrc1 = pSrc[((order >> 18) & 0x7) + index];
		byte ucSrc2 = pSrc[((order >> 15) & 0x7) + index];
		byte ucSrc3 = pSrc[((order >> 12) & 0x7) + index];
		byte ucSrc4 = pSrc[((order >> 9) & 0x7) + index];
		byte ucSrc5 = pSrc[((order >> 6) & 0x7) + index];
		byte ucSrc6 = pSrc[((order >> 3) & 0x7) + index];
		byte ucSrc7 = pSrc[((order >> 0) & 0x7) + index];
		
		pSrc[0 + index] = (byte)(MvBit(ucSrc0, 7, 7)
			| MvBit(ucSrc1, 7, 6)
			| MvBit(ucSrc2, 7, 5)
			| MvBit(ucSrc3, 7, 4)
			| MvBit(ucSrc4, 7, 3)
			| MvBit(ucSrc5, 7, 2)
			| MvBit(ucSrc6, 7, 1)
			| MvBit(ucSrc7, 7, 0));

		// Here ucSrc0 is the plane of encoded bit 7, whose bit 6 came from bit 6 of byte 1 and
		// goes back to position 6. ucSrc1 is the plane of bit 6, whose bit 6 came from bit 7 of
		// byte 1.
		pSrc[1 + index] = (byte)(MvBit(ucSrc0, 6, 6)
			| MvBit(ucSrc1, 6, 7)
			| MvBit(ucSrc2, 6, 4)
			| MvBit(ucSrc3, 6, 5)
			| MvBit(ucSrc4, 6, 2)
			| MvBit(ucSrc5, 6, 3)
			| MvBit(ucSrc6, 6, 0)
			| MvBit(ucSrc7, 6, 1));

		pSrc[2 + index] = (byte)(MvBit(ucSrc0, 5, 7)
			| MvBit(ucSrc1, 5, 6)
			| MvBit(ucSrc2, 5, 5)
			| MvBit(ucSrc3, 5, 4)
			| MvBit(ucSrc4, 5, 3)
			| MvBit(ucSrc5, 5, 2)
			| MvBit(ucSrc6, 5, 1)
			| MvBit(ucSrc7, 5, 0));

		pSrc[3 + index] = (byte)(MvBit(ucSrc0, 4, 6)
			| MvBit(ucSrc1, 4, 7)
			| MvBit(ucSrc2, 4, 4)
			| MvBit(ucSrc3, 4, 5)
			| MvBit(ucSrc4, 4, 2)
			| MvBit(ucSrc5, 4, 3)
			| MvBit(ucSrc6, 4, 0)
			| MvBit(ucSrc7, 4, 1));

		pSrc[4 + index] = (byte)(MvBit(ucSrc0, 3, 7)
			| MvBit(ucSrc1, 3, 6)
			| MvBit(ucSrc2, 3, 5)
			| MvBit(ucSrc3, 3, 4)
			| MvBit(ucSrc4, 3, 3)
			| MvBit(ucSrc5, 3, 2)
			| MvBit(ucSrc6, 3, 1)
			| MvBit(ucSrc7, 3, 0));

		pSrc[5 + index] = (byte)(MvBit(ucSrc0, 2, 6)
			| MvBit(ucSrc1, 2, 7)
			| MvBit(ucSrc2, 2, 4)
			| MvBit(ucSrc3, 2, 5)
			| MvBit(ucSrc4, 2, 2)
			| MvBit(ucSrc5, 2, 3)
			| MvBit(ucSrc6, 2, 0)
			| MvBit(ucSrc7, 2, 1));

		pSrc[6 + index] = (byte)(MvBit(ucSrc0, 1, 7)
			| MvBit(ucSrc1, 1, 6)
			| MvBit(ucSrc2, 1, 5)
			| MvBit(ucSrc3, 1, 4)
			| MvBit(ucSrc4, 1, 3)
			| MvBit(ucSrc5, 1, 2)
			| MvBit(ucSrc6, 1, 1)
			| MvBit(ucSrc7, 1, 0));

		pSrc[7 + index] = (byte)(MvBit(ucSrc0, 0, 6)
			| MvBit(ucSrc1, 0, 7)
			| MvBit(ucSrc2, 0, 4)
			| MvBit(ucSrc3, 0, 5)
			| MvBit(ucSrc4, 0, 2)
			| MvBit(ucSrc5, 0, 3)
			| MvBit(ucSrc6, 0, 0)
			| MvBit(ucSrc7, 0, 1));
	}

	/**
	 * Not a transpose: works on byte pairs (0,1), (2,3), (4,5), (6,7). The first output byte of a
	 * pair gets the first byte's high nibble in bits 7..4 and the second byte's high nibble in
	 * bits 3..0. The second output gets the first byte's low nibble in bits 7..4 and the second
	 * byte's low nibble, bit-reversed, in bits 3..0. Pair k goes to the slots in fields 7 - 2k and
	 * 6 - 2k.
	 */
	static final void Yang3(byte[] pSrc, int index, int order)
	{
		byte ucSrc0 = pSrc[0 + index];
		byte ucSrc1 = pSrc[1 + index];
		byte ucSrc2 = pSrc[2 + index];
		byte ucSrc3 = pSrc[3 + index];
		byte ucSrc4 = pSrc[4 + index];
		byte ucSrc5 = pSrc[5 + index];
		byte ucSrc6 = pSrc[6 + index];
		byte ucSrc7 = pSrc[7 + index];
		
		pSrc[((order >> 21) & 0x7) + index] = (byte)(MvBit(ucSrc0, 7, 7)
			| MvBit(ucSrc0, 6, 6)
			| MvBit(ucSrc0, 5, 5)
			| MvBit(ucSrc0, 4, 4)
			| MvBit(ucSrc1, 7, 3)
			| MvBit(ucSrc1, 6, 2)
			| MvBit(ucSrc1, 5, 1)
			| MvBit(ucSrc1, 4, 0));

		// Bit 0 of ucSrc1 lands in bit 3 and bit 3 in bit 0, so a low nibble of 0001 is stored as
		// 1000.
		pSrc[((order >> 18) & 0x7) + index] = (byte)(MvBit(ucSrc0, 3, 7)
			| MvBit(ucSrc0, 2, 6)
			| MvBit(ucSrc0, 1, 5)
			| MvBit(ucSrc0, 0, 4)
			| MvBit(ucSrc1, 0, 3)
			| MvBit(ucSrc1, 1, 2)
			| MvBit(ucSrc1, 2, 1)
			| MvBit(ucSrc1, 3, 0));

		pSrc[((order >> 15) & 0x7) + index] = (byte)(MvBit(ucSrc2, 7, 7)
			| MvBit(ucSrc2, 6, 6)
			| MvBit(ucSrc2, 5, 5)
			| MvBit(ucSrc2, 4, 4)
			| MvBit(ucSrc3, 7, 3)
			| MvBit(ucSrc3, 6, 2)
			| MvBit(ucSrc3, 5, 1)
			| MvBit(ucSrc3, 4, 0));

		pSrc[((order >> 12) & 0x7) + index] = (byte)(MvBit(ucSrc2, 3, 7)
			| MvBit(ucSrc2, 2, 6)
			| MvBit(ucSrc2, 1, 5)
			| MvBit(ucSrc2, 0, 4)
			| MvBit(ucSrc3, 0, 3)
			| MvBit(ucSrc3, 1, 2)
			| MvBit(ucSrc3, 2, 1)
			| MvBit(ucSrc3, 3, 0));

		pSrc[((order >> 9) & 0x7) + index] = (byte)(MvBit(ucSrc4, 7, 7)
			| MvBit(ucSrc4, 6, 6)
			| MvBit(ucSrc4, 5, 5)
			| MvBit(ucSrc4, 4, 4)
			| MvBit(ucSrc5, 7, 3)
			| MvBit(ucSrc5, 6, 2)
			| MvBit(ucSrc5, 5, 1)
			| MvBit(ucSrc5, 4, 0));

		pSrc[((order >> 6) & 0x7) + index] = (byte)(MvBit(ucSrc4, 3, 7)
			| MvBit(ucSrc4, 2, 6)
			| MvBit(ucSrc4, 1, 5)
			| MvBit(ucSrc4, 0, 4)
			| MvBit(ucSrc5, 0, 3)
			| MvBit(ucSrc5, 1, 2)
			| MvBit(ucSrc5, 2, 1)
			| MvBit(ucSrc5, 3, 0));

		pSrc[((order >> 3) & 0x7) + index] = (byte)(MvBit(ucSrc6, 7, 7)
			| MvBit(ucSrc6, 6, 6)
			| MvBit(ucSrc6, 5, 5)
			| MvBit(ucSrc6, 4, 4)
			| MvBit(ucSrc7, 7, 3)
			| MvBit(ucSrc7, 6, 2)
			| MvBit(ucSrc7, 5, 1)
			| MvBit(ucSrc7, 4, 0));

		pSrc[((order >> 0) & 0x7) + index] = (byte)(MvBit(ucSrc6, 3, 7)
			| MvBit(ucSrc6, 2, 6)
			| MvBit(ucSrc6, 1, 5)
			| MvBit(ucSrc6, 0, 4)
			| MvBit(ucSrc7, 0, 3)
			| MvBit(ucSrc7, 1, 2)
			| MvBit(ucSrc7, 2, 1)
			| MvBit(ucSrc7, 3, 0));
	}

	/**
	 * Reverses Yang3 by reading each pair of slots back and splitting them again. Each even output
	 * byte joins the two high nibbles. Each odd one takes the first slot's low nibble, then
	 * reverses the second slot's low nibble; reversing twice restores the original order.
	 */
	static final void Yin3(byte[] pSrc, int index, int order)
	{
		byte ucSrc0 = pSrc[((order >> 21) & 0x7) + index];
		byte ucSrc1 = pSrc[((order >> 18) & 0x7) + index];
		byte ucSrc2 = pSrc[((order >> 15) & 0x7) + index];
		byte ucSrc3 = pSrc[((order >> 12) & 0x7) + index];
		byte ucSrc4 = pSrc[((order >> 9) & 0x7) + index];
		byte ucSrc5 = pSrc[((order >> 6) & 0x7) + index];
		byte ucSrc6 = pSrc[((order >> 3) & 0x7) + index];
		byte ucSrc7 = pSrc[((order >> 0) & 0x7) + index];
		
		pSrc[0 + index] = (byte)(MvBit(ucSrc0, 7, 7)
			| MvBit(ucSrc0, 6, 6)
			| MvBit(ucSrc0, 5, 5)
			| MvBit(ucSrc0, 4, 4)
			| MvBit(ucSrc1, 7, 3)
			| MvBit(ucSrc1, 6, 2)
			| MvBit(ucSrc1, 5, 1)
			| MvBit(ucSrc1, 4, 0));

		pSrc[1 + index] = (byte)(MvBit(ucSrc0, 3, 7)
			| MvBit(ucSrc0, 2, 6)
			| MvBit(ucSrc0, 1, 5)
			| MvBit(ucSrc0, 0, 4)
			| MvBit(ucSrc1, 0, 3)
			| MvBit(ucSrc1, 1, 2)
			| MvBit(ucSrc1, 2, 1)
			| MvBit(ucSrc1, 3, 0));

		pSrc[2 + index] = (byte)(MvBit(ucSrc2, 7, 7)
			| MvBit(ucSrc2, 6, 6)
			| MvBit(ucSrc2, 5, 5)
			| MvBit(ucSrc2, 4, 4)
			| MvBit(ucSrc3, 7, 3)
			| MvBit(ucSrc3, 6, 2)
			| MvBit(ucSrc3, 5, 1)
			| MvBit(ucSrc3, 4, 0));

		pSrc[3 + index] = (byte)(MvBit(ucSrc2, 3, 7)
			| MvBit(ucSrc2, 2, 6)
			| MvBit(ucSrc2, 1, 5)
			| MvBit(ucSrc2, 0, 4)
			| MvBit(ucSrc3, 0, 3)
			| MvBit(ucSrc3, 1, 2)
			| MvBit(ucSrc3, 2, 1)
			| MvBit(ucSrc3, 3, 0));

		pSrc[4 + index] = (byte)(MvBit(ucSrc4, 7, 7)
			| MvBit(ucSrc4, 6, 6)
			| MvBit(ucSrc4, 5, 5)
			| MvBit(ucSrc4, 4, 4)
			| MvBit(ucSrc5, 7, 3)
			| MvBit(ucSrc5, 6, 2)
			| MvBit(ucSrc5, 5, 1)
			| MvBit(ucSrc5, 4, 0));

		pSrc[5 + index] = (byte)(MvBit(ucSrc4, 3, 7)
			| MvBit(ucSrc4, 2, 6)
			| MvBit(ucSrc4, 1, 5)
			| MvBit(ucSrc4, 0, 4)
			| MvBit(ucSrc5, 0, 3)
			| MvBit(ucSrc5, 1, 2)
			| MvBit(ucSrc5, 2, 1)
			| MvBit(ucSrc5, 3, 0));

		pSrc[6 + index] = (byte)(MvBit(ucSrc6, 7, 7)
			| MvBit(ucSrc6, 6, 6)
			| MvBit(ucSrc6, 5, 5)
			| MvBit(ucSrc6, 4, 4)
			| MvBit(ucSrc7, 7, 3)
			| MvBit(ucSrc7, 6, 2)
			| MvBit(ucSrc7, 5, 1)
			| MvBit(ucSrc7, 4, 0));

		pSrc[7 + index] = (byte)(MvBit(ucSrc6, 3, 7)
			| MvBit(ucSrc6, 2, 6)
			| MvBit(ucSrc6, 1, 5)
			| MvBit(ucSrc6, 0, 4)
			| MvBit(ucSrc7, 0, 3)
			| MvBit(ucSrc7, 1, 2)
			| MvBit(ucSrc7, 2, 1)
			| MvBit(ucSrc7, 3, 0));
	}

	/**
	 * Gathers a rotating diagonal: output r, stored in field 7 - r, takes bit (7 - i - r) mod 8 of
	 * source byte i into bit 7 - i. Output 0 holds bit 7 of byte 0, bit 6 of byte 1, …, bit 0 of
	 * byte 7. Each later output picks one bit lower with wraparound, so over r = 0..7 every source
	 * bit is used exactly once.
	 */
	static final void Yang4(byte[] pSrc, int index, int order)
	{
		byte ucSrc0 = pSrc[0 + index];
		byte ucSrc1 = pSrc[1 + index];
		byte ucSrc2 = pSrc[2 + index];
		byte ucSrc3 = pSrc[3 + index];
		byte ucSrc4 = pSrc[4 + index];
		byte ucSrc5 = pSrc[5 + index];
		byte ucSrc6 = pSrc[6 + index];
		byte ucSrc7 = pSrc[7 + index];
		
		pSrc[((order >> 21) & 0x7) + index] = (byte)(MvBit(ucSrc0, 7, 7)
			| MvBit(ucSrc1, 6, 6)
			| MvBit(ucSrc2, 5, 5)
			| MvBit(ucSrc3, 4, 4)
			| MvBit(ucSrc4, 3, 3)
			| MvBit(ucSrc5, 2, 2)
			| MvBit(ucSrc6, 1, 1)
			| MvBit(ucSrc7, 0, 0));

		// Byte 7's pick has dropped below bit 0, so it wraps to bit 7; each later statement wraps
		// one more source byte.
		pSrc[((order >> 18) & 0x7) + index] = (byte)(MvBit(ucSrc0, 6, 7)
			| MvBit(ucSrc1, 5, 6)
			| MvBit(ucSrc2, 4, 5)
			| MvBit(ucSrc3, 3, 4)
			| MvBit(ucSrc4, 2, 3)
			| MvBit(ucSrc5, 1, 2)
			| MvBit(ucSrc6, 0, 1)
			| MvBit(ucSrc7, 7, 0));

		pSrc[((order >> 15) & 0x7) + index] = (byte)(MvBit(ucSrc0, 5, 7)
			| MvBit(ucSrc1, 4, 6)
			| MvBit(ucSrc2, 3, 5)
			| MvBit(ucSrc3, 2, 4)
			| MvBit(ucSrc4, 1, 3)
			| MvBit(ucSrc5, 0, 2)
			| MvBit(ucSrc6, 7, 1)
			| MvBit(ucSrc7, 6, 0));

		pSrc[((order >> 12) & 0x7) + index] = (byte)(MvBit(ucSrc0, 4, 7)
			| MvBit(ucSrc1, 3, 6)
			| MvBit(ucSrc2, 2, 5)
			| MvBit(ucSrc3, 1, 4)
			| MvBit(ucSrc4, 0, 3)
			| MvBit(ucSrc5, 7, 2)
			| MvBit(ucSrc6, 6, 1)
			| MvBit(ucSrc7, 5, 0));

		pSrc[((order >> 9) & 0x7) + index] = (byte)(MvBit(ucSrc0, 3, 7)
			| MvBit(ucSrc1, 2, 6)
			| MvBit(ucSrc2, 1, 5)
			| MvBit(ucSrc3, 0, 4)
			| MvBit(ucSrc4, 7, 3)
			| MvBit(ucSrc5, 6, 2)
			| MvBit(ucSrc6, 5, 1)
			| MvBit(ucSrc7, 4, 0));

		pSrc[((order >> 6) & 0x7) + index] = (byte)(MvBit(ucSrc0, 2, 7)
			| MvBit(ucSrc1, 1, 6)
			| MvBit(ucSrc2, 0, 5)
			| MvBit(ucSrc3, 7, 4)
			| MvBit(ucSrc4, 6, 3)
			| MvBit(ucSrc5, 5, 2)
			| MvBit(ucSrc6, 4, 1)
			| MvBit(ucSrc7, 3, 0));

		pSrc[((order >> 3) & 0x7) + index] = (byte)(MvBit(ucSrc0, 1, 7)
			| MvBit(ucSrc1, 0, 6)
			| MvBit(ucSrc2, 7, 5)
			| MvBit(ucSrc3, 6, 4)
			| MvBit(ucSrc4, 5, 3)
			| MvBit(ucSrc5, 4, 2)
			| MvBit(ucSrc6, 3, 1)
			| MvBit(ucSrc7, 2, 0));

		pSrc[((order >> 0) & 0x7) + index] = (byte)(MvBit(ucSrc0, 0, 7)
			| MvBit(ucSrc1, 7, 6)
			| MvBit(ucSrc2, 6, 5)
			| MvBit(ucSrc3, 5, 4)
			| MvBit(ucSrc4, 4, 3)
			| MvBit(ucSrc5, 3, 2)
			| MvBit(ucSrc6, 2, 1)
			| MvBit(ucSrc7, 1, 0));
	}

	/**
	 * Reverses Yang4. ucSrcK holds output K, and original byte j is rebuilt from bit 7 - j of
	 * every ucSrcK, which came from byte j's bit (7 - j - K) mod 8. The sources are listed rotated
	 * by j so each bit lands back in its own position.
	 */
	static final void Yin4(byte[] pSrc, int index, int order)
	{
		byte ucSrc0 = pSrc[((order >> 21) & 0x7) + index];
		byte ucSrc1 = pSrc[((order >> 18) & 0x7) + index];
		byte ucSrc2 = pSrc[((order >> 15) & 0x7) + index];
		byte ucSrc3 = pSrc[((order >> 12) & 0x7) + index];
		byte ucSrc4 = pSrc[((order >> 9) & 0x7) + index];
		byte ucSrc5 = pSrc[((order >> 6) & 0x7) + index];
		byte ucSrc6 = pSrc[((order >> 3) & 0x7) + index];
		byte ucSrc7 = pSrc[((order >> 0) & 0x7) + index];
		
		pSrc[0 + index] = (byte)(MvBit(ucSrc0, 7, 7)
			| MvBit(ucSrc1, 7, 6)
			| MvBit(ucSrc2, 7, 5)
			| MvBit(ucSrc3, 7, 4)
			| MvBit(ucSrc4, 7, 3)
			| MvBit(ucSrc5, 7, 2)
			| MvBit(ucSrc6, 7, 1)
			| MvBit(ucSrc7, 7, 0));

		// For byte 1, ucSrc7 supplies bit 7, since (7 - 1 - 7) mod 8 = 7, and ucSrc0 supplies bit
		// 6.
		pSrc[1 + index] = (byte)(MvBit(ucSrc7, 6, 7)
			| MvBit(ucSrc0, 6, 6)
			| MvBit(ucSrc1, 6, 5)
			| MvBit(ucSrc2, 6, 4)
			| MvBit(ucSrc3, 6, 3)
			| MvBit(ucSrc4, 6, 2)
			| MvBit(ucSrc5, 6, 1)
			| MvBit(ucSrc6, 6, 0));

		pSrc[2 + index] = (byte)(MvBit(ucSrc6, 5, 7)
			| MvBit(ucSrc7, 5, 6)
			| MvBit(ucSrc0, 5, 5)
			| MvBit(ucSrc1, 5, 4)
			| MvBit(ucSrc2, 5, 3)
			| MvBit(ucSrc3, 5, 2)
			| MvBit(ucSrc4, 5, 1)
			| MvBit(ucSrc5, 5, 0));

		pSrc[3 + index] = (byte)(MvBit(ucSrc5, 4, 7)
			| MvBit(ucSrc6, 4, 6)
			| MvBit(ucSrc7, 4, 5)
			| MvBit(ucSrc0, 4, 4)
			| MvBit(ucSrc1, 4, 3)
			| MvBit(ucSrc2, 4, 2)
			| MvBit(ucSrc3, 4, 1)
			| MvBit(ucSrc4, 4, 0));

		pSrc[4 + index] = (byte)(MvBit(ucSrc4, 3, 7)
			| MvBit(ucSrc5, 3, 6)
			| MvBit(ucSrc6, 3, 5)
			| MvBit(ucSrc7, 3, 4)
			| MvBit(ucSrc0, 3, 3)
			| MvBit(ucSrc1, 3, 2)
			| MvBit(ucSrc2, 3, 1)
			| MvBit(ucSrc3, 3, 0));

		pSrc[5 + index] = (byte)(MvBit(ucSrc3, 2, 7)
			| MvBit(ucSrc4, 2, 6)
			| MvBit(ucSrc5, 2, 5)
			| MvBit(ucSrc6, 2, 4)
			| MvBit(ucSrc7, 2, 3)
			| MvBit(ucSrc0, 2, 2)
			| MvBit(ucSrc1, 2, 1)
			| MvBit(ucSrc2, 2, 0));

		pSrc[6 + index] = (byte)(MvBit(ucSrc2, 1, 7)
			| MvBit(ucSrc3, 1, 6)
			| MvBit(ucSrc4, 1, 5)
			| MvBit(ucSrc5, 1, 4)
			| MvBit(ucSrc6, 1, 3)
			| MvBit(ucSrc7, 1, 2)
			| MvBit(ucSrc0, 1, 1)
			| MvBit(ucSrc1, 1, 0));

		pSrc[7 + index] = (byte)(MvBit(ucSrc1, 0, 7)
			| MvBit(ucSrc2, 0, 6)
			| MvBit(ucSrc3, 0, 5)
			| MvBit(ucSrc4, 0, 4)
			| MvBit(ucSrc5, 0, 3)
			| MvBit(ucSrc6, 0, 2)
			| MvBit(ucSrc7, 0, 1)
			| MvBit(ucSrc0, 0, 0));
	}
	
}
