/*
 * Holds a set of on/off game options, indexes into fixed point, threshold and uma tables, and a
 * packed red count, and reads and writes them as a binary record. The record is an int of flag
 * bits, four bytes (point, threshold, uma, red) and a reserved int. The change methods flip a flag
 * or move an index to the next table entry, and the int setters store the table index of a
 * matching value. A few options depend on each other: clearing uradora or kandora also clears
 * kanura, and is1Game forces isSudden to read true and the threshold to read 0.
 */
package com.obtatix.mahjong;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Rule implements Cloneable {
	/**
	 * Indexed by point; getPoint returns the entry, and setPoint stores the index of a matching
	 * value.
	 */
	private final static int[] pointTable = { 250, 260, 270, 300 };
	private final static int[] thresholdTable = { 0, 301, 331, 351 };
	/**
	 * Each row holds two bonus values; getUma uses column 1 for place 0, column 0 for place 1, and
	 * their negatives for places 2 and 3.
	 */
	private final static int[][] umaTable = new int[][] {
		{ 0, 0 },
		{ 5, 10 },
		{ 10, 20 },
		{ 10, 30 },
	};
	
	private boolean isIppatsu = true;
	private boolean isUradora = true;
	private boolean isKandora = true;
	private boolean isKanura = true;
	private boolean isKuitan = true;
	private boolean isDobon = true;
	private boolean isNoten = true;
	private boolean isPao = true;
	private boolean isTsumopin = true;
	private boolean isNanba = true;
	private boolean isWron = false;
	private boolean isTonpu = false;
	
	private boolean isWyakuman = false;
	private boolean isWareme = false;
	private boolean is2fan = false;
	private boolean isFuro = false;
	
	private boolean is13puta = true;
	private boolean is1Game = false;
	private boolean isSudden = false;

	private int point;
	private int threshold;

	/**
	 * Defaults give point 250, threshold 0 and uma row {5, 10}.
	 */
	private int uma = 1;
	private int red;
	
	private int reserved;
	
	public Rule() {
	}
	
	/**
	 * Reads fields in the same order write emits them. The three table index bytes are not
	 * range-checked, so the getters index the tables with them exactly as read.
	 */
	public Rule(DataInputStream dis) throws IOException {
		int flags = dis.readInt();
		
		isIppatsu = (flags & 1) != 0;
		isUradora = (flags & 2) != 0;
		isKandora = (flags & 4) != 0;
		isKanura = (flags & 8) != 0;
		
		isKuitan = (flags & 16) != 0;
		isDobon = (flags & 32) != 0;
		isNoten = (flags & 64) != 0;
		isPao = (flags & 128) != 0;
		
		isTsumopin = (flags & 256) != 0;
		isNanba = (flags & 512) != 0;
		isWron = (flags & 1024) != 0;
		isTonpu = (flags & 2048) != 0;
		
		isWyakuman = (flags & 4096) != 0;
		isWareme = (flags & 8192) != 0;
		is2fan = (flags & 16384) != 0;
		isFuro = (flags & 32768) != 0;
		
		is13puta = (flags & 65536) != 0;
		isSudden = (flags & 131072) != 0;

		// 0x80000000 is the sign bit, so is1Game sits at bit 31 while the other flags use bits 0
		// to 17.
		is1Game = (flags & 0x80000000) != 0;
		
		point = dis.readByte();
		threshold = dis.readByte();
		uma = dis.readByte();
		red = dis.readByte();
		
		// reserved is not used by any getter; it is kept so write emits it back unchanged.
		reserved = dis.readInt();
	}
	
	/**
	 * A shallow copy is enough because every instance field is a primitive and the tables are
	 * static.
	 */
	public Rule clone() {
		try {
			return (Rule)super.clone();
			
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
	
	/**
	 * Must stay the exact mirror of the stream constructor, bit for bit and field for field.
	 */
	public void write(DataOutputStream dos) throws IOException {
		int flags = 0;
		
		if (isIppatsu) flags |= 1;
		if (isUradora) flags |= 2;
		if (isKandora) flags |= 4;
		if (isKanura) flags |= 8;
		
		if (isKuitan) flags |= 16;
		if (isDobon) flags |= 32;
		if (isNoten) flags |= 64;
		if (isPao) flags |= 128;

		if (isTsumopin) flags |= 256;
		if (isNanba) flags |= 512;
		if (isWron) flags |= 1024;
		if (isTonpu) flags |= 2048;
		
		if (isWyakuman) flags |= 4096;
		if (isWareme) flags |= 8192;
		if (is2fan) flags |= 16384;
		if (isFuro) flags |= 32768;
		
		if (is13puta) flags |= 65536;
		if (isSudden) flags |= 131072;

		if (is1Game) flags |= 0x80000000;
		
		dos.writeInt(flags);
		
		dos.writeByte(point);
		dos.writeByte(threshold);
		dos.writeByte(uma);
		dos.writeByte(red);
		
		dos.writeInt(reserved);
	}

	public boolean is1Game() {
		return is1Game;
	}
	
	public void set1Game(boolean flag) {
		is1Game = flag;
	}
	
	public boolean is13puta() {
		return is13puta;
	}
	
	public void change13puta() {
		is13puta = !is13puta;
	}
	
	public boolean isSudden() {
		// Reports true under is1Game even when the stored isSudden flag is false; changeSudden
		// only flips the stored flag.
		return isSudden || is1Game;
	}

	public void changeSudden() {
		isSudden = !isSudden;
	}
	
	public boolean isIppatsu() {
		return isIppatsu;
	}
	
	public void changeIppatsu() {
		isIppatsu = !isIppatsu;
	}
	
	public boolean isUradora() {
		return isUradora;
	}
	
	public void changeUradora() {
		isUradora = !isUradora;
		// Turning uradora back on does not restore kanura.
		if (!isUradora) isKanura = false;
	}
	
	public boolean isKandora() {
		return isKandora;
	}
	
	public void changeKandora() {
		isKandora = !isKandora;
		if (!isKandora) isKanura = false;
	}
	
	public boolean isKanura() {
		return isKanura;
	}
	
	public void changeKanura() {
		// Not checked against uradora or kandora, so this can set kanura while either of them is
		// off.
		isKanura = !isKanura;
	}
	
	public boolean isKuitan() {
		return isKuitan;
	}
	
	public void changeKuitan() {
		isKuitan = !isKuitan;
	}

	public boolean isDobon() {
		return isDobon;
	}

	public void changeDobon() {
		isDobon = !isDobon;
	}

	public boolean isNoten() {
		return isNoten;
	}
	
	public void changeNoten() {
		isNoten = !isNoten;
	}
	
	public boolean isPao() {
		return isPao;
	}
	
	public void changePao() {
		isPao = !isPao;
	}

	public boolean isTsumopin() {
		return isTsumopin;
	}

	public void changeTsumopin() {
		isTsumopin = !isTsumopin;
	}

	public boolean isNanba() {
		return isNanba;
	}

	public void changeNanba() {
		isNanba = !isNanba;
	}

	public boolean isWareme() {
		return isWareme;
	}
	
	public void changeWareme() {
		isWareme = !isWareme;
	}

	public boolean isWron() {
		return isWron;
	}
	
	public void changeWron() {
		isWron = !isWron;
	}
	
	public boolean isTonpu() {
		return isTonpu;
	}
	
	public void changeTonpu() {
		isTonpu = !isTonpu;
	}

	public boolean isWyakuman() {
		return isWyakuman;
	}
	
	public void changeWyakuman() {
		isWyakuman = !isWyakuman;
	}

	public boolean is2fan() {
		return is2fan;
	}

	public void change2fan() {
		is2fan = !is2fan;
	}

	public boolean isFuro() {
		return isFuro;
	}

	public void changeFuro() {
		isFuro = !isFuro;
	}

	public int getPoint() {
		return pointTable[point];
	}
	
	public void changePoint() {
		// Cycles through the table indexes 0, 1, 2, 3 and back to 0.
		point = (point + 1) % pointTable.length;
	}

	public int getThreshold() {
		// Under is1Game this returns 0 whatever index is stored.
		return is1Game ? 0 : thresholdTable[threshold];
	}

	public void changeThreshold() {
		threshold = (threshold + 1) % thresholdTable.length;
	}

	/**
	 * t is a place from 0 to 3. With row {10, 20}, t=0 gives 20, t=1 gives 10, t=2 gives -10 and
	 * t=3 gives -20.
	 */
	public int getUma(int t) {
		return t < 2
			? umaTable[uma][1 - t]
			: -umaTable[uma][t - 2];
	}
	
	public void changeUma() {
		uma = (uma + 1) % umaTable.length;
	}
	
	// red holds three 2-bit counts packed together
	public int getRed(int t) {
		// t selects the count: 0 for m, 1 for p, 2 for s. For example, with red 38 (m=2, p=1,
		// s=2), t=1 gives (38>>2)&3 = 1.
		return (red >> (t * 2)) & 3;
	}
	
	public void setRed(int m, int p, int s) {
		// The counts are not masked, so each must be 0 to 3 or it spills into the next count's
		// bits.
		red = m | (p << 2) | (s << 4);
	}
	
	public void setIppatsu(boolean isIppatsu) {
		this.isIppatsu = isIppatsu;
	}
	
	public void setUradora(boolean isUradora) {
		this.isUradora = isUradora;
		if (!isUradora) isKanura = false;
	}
	
	public void setKandora(boolean isKandora) {
		this.isKandora = isKandora;
		if (!isKandora) isKanura = false;
	}
	
	public void setKanura(boolean isKanura) {
		this.isKanura = isKanura;
	}
	
	public void setKuitan(boolean isKuitan) {
		this.isKuitan = isKuitan;
	}

	public void setDobon(boolean isDobon) {
		this.isDobon = isDobon;
	}

	public void setNoten(boolean isNoten) {
		this.isNoten = isNoten;
	}

	public void setPao(boolean isPao) {
		this.isPao = isPao;
	}

	public void setTsumopin(boolean isTsumopin) {
		this.isTsumopin = isTsumopin;
	}

	public void setNanba(boolean isNanba) {
		this.isNanba = isNanba;
	}
	
	public void setWron(boolean isWron) {
		this.isWron = isWron;
	}

	public void setTonpu(boolean isTonpu) {
		this.isTonpu = isTonpu;
	}

	public void setWareme(boolean isWareme) {
		this.isWareme = isWareme;
	}

	public void setWyakuman(boolean isWyakuman) {
		this.isWyakuman = isWyakuman;
	}

	public void setIs2fan(boolean is2fan) {
		this.is2fan = is2fan;
	}

	public void setFuro(boolean isFuro) {
		this.isFuro = isFuro;
	}

	/**
	 * A value that is not in the table leaves the stored index unchanged.
	 */
	public void setPoint(int point) {
		for (int i = 0; i < pointTable.length; ++i) {
			if (pointTable[i] == point) {
				this.point = i;
				break;
			}
		}
	}

	public void setThreshold(int threshold) {
		for (int i = 0; i < thresholdTable.length; ++i) {
			if (thresholdTable[i] == threshold) {
				this.threshold = i;
				break;
			}
		}
	}

	/**
	 * Matches only column 1 of each row, so setUma(20) selects row {10, 20}, and a column 0 value
	 * such as 5 matches nothing.
	 */
	public void setUma(int uma) {
		for (int i = 0; i < umaTable.length; ++i) {
			if (umaTable[i][1] == uma) {
				this.uma = i;
				break;
			}
		}
	}
}
