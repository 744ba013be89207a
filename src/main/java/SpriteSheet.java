/*
 * Loads a packed sprite resource into tables of frame sizes, pieces, parts, sequence entries,
 * palettes and run-length pixel streams. Depending on kind, it then either turns the frames into
 * rotated Images per palette and drops the packed data, or keeps the data to decode at draw time.
 * Drawing descends from drawSequence to drawPart to drawPiece to drawFrame, and each level adds
 * its offset and XORs its flip nibble into the flags. The device screen is used sideways, so the
 * drawing code maps a logical 320 x 240 position to the device by taking device x from 240 minus y
 * and device y from x. kind must be set before load, because parsing and image building branch on
 * it, and currentPalette is shared state that the draw entry points set before frames read it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet
{
	public static SpriteSheet[] instances;
	/**
	 * Chooses where palettes are kept and whether frames become Images (most kinds) or are decoded
	 * on every draw (kinds 0 and 1); it must be assigned before load.
	 */
	public int kind;
	private static boolean resetFlag = false;

	private boolean omitPartExtra;
	private int frameCount;
	/**
	 * Per-frame size in logical pixels, stored as bytes and read unsigned with & 255, so a frame
	 * is at most 255 wide or tall.
	 */
	byte[] widths;
	byte[] heights;
	/**
	 * Part k draws partPieceCount[k] pieces, starting at piece index partOffset[k]; pieces holds
	 * four shorts per piece: the frame low byte, dx, dy and the flip byte.
	 */
	private byte[] partPieceCount;
	private short[] partOffset;
	byte[] partExtra;
	private short[] pieces;
	/**
	 * Sequence k has seqLength[k] entries, starting at entry index seqOffset[k] in seqEntries.
	 */
	byte[] seqLength;
	short[] seqOffset;
	byte[] seqEntries;
	/**
	 * Per-instance palettes indexed by currentPalette, used when the static palettes table was
	 * already filled or this kind is excluded from it.
	 */
	private int[][] sheetPalettes;
	private int paletteCount;
	private int currentPalette;
	private boolean hasTransparency;
	private short codec;
	/**
	 * For codec 25840 a pixel byte is split by these: the bits under codeMask give the palette
	 * index, and the bits above codeShift give the run length minus one.
	 */
	private int codeMask;
	private int codeShift;
	private byte[] packedData;
	/**
	 * packedData is every frame's pixel stream laid end to end, and dataOffsets[k] is where frame
	 * k starts in it.
	 */
	private int[] dataOffsets;
	/**
	 * Indexed [palette][frame]; holds frames already rotated for the sideways screen, and a null
	 * entry means that frame was never built for that palette.
	 */
	Image[][] frameImages;
	public static int[][] palettes;
	/**
	 * Composite palettes for kinds 0 and 1, built by buildPaletteRow from the static palettes; a
	 * row is picked by currentPalette when those kinds draw.
	 */
	private static int[][] paletteRows;
	/**
	 * Shared by all sheets; kind 1 draws its frame 77 from images[77] instead of decoding it.
	 */
	public static Image[] images;

	static
	{
		paletteRows = new int[50][44];
	}

	/**
	 * Drops this sheet's tables so the garbage collector can reclaim them; static tables are not
	 * touched, and any later draw on this sheet would dereference a null array.
	 */
	final void release()
	{
		this.widths = null;
		this.heights = null;
		this.partPieceCount = null;
		this.partOffset = null;
		this.partExtra = null;
		this.pieces = null;
		this.seqLength = null;
		this.seqOffset = null;
		this.seqEntries = null;
		if (this.sheetPalettes != null)
		{
			for (int k = 0;k < this.sheetPalettes.length;k++)
				this.sheetPalettes[k] = null;
			this.sheetPalettes = null;
		}
		this.frameImages = null;
		this.packedData = null;
		this.dataOffsets = null;
	}

	/**
	 * The resource starts with a big-endian 4-byte length (DataInputStream.readInt), followed by
	 * that many bytes that parse reads as little-endian fields. Any exception, such as a missing
	 * resource or a short read, is swallowed, so the sheet can be left partly loaded.
	 */
	final void load(String name)
	{
		DataInputStream stream = null;
		try
		{
			stream = new DataInputStream(name.getClass().getResourceAsStream(name));
			int size = stream.readInt();
			byte[] buffer = new byte[size];
			stream.readFully(buffer);
			stream.close();
			if (kind == 0 || kind == 1)
				resetFlag = false;
			parse(buffer,0);
			resetFlag = false;
			// These rows read the static palettes, so they rely on palettes having been filled by
			// this sheet's parse or by an earlier sheet.
			if (kind == 0)
			{
				buildPaletteRow(0,19,0,0,0,0,0,false,true,0,0);
				buildPaletteRow(1,19,4,4,4,4,0,false,true,4,0);
				buildPaletteRow(2,6,6,6,6,6,6,false,false,-1,0);
				buildPaletteRow(3,6,6,6,6,6,6,false,false,-1,0);
				buildPaletteRow(4,20,20,20,20,20,20,false,false,-1,0);
				buildPaletteRow(5,20,20,20,20,20,20,false,false,-1,0);
			}
			// Kind 6 builds images for palettes 1 and 0 but keeps its packed data and palettes,
			// because releaseDecoded is reached only in the branch below; kinds 7 and 1 build no
			// images at all.
			if (kind == 6)
			{
				createImages(1,0,-1,-1);
				createImages(0,0,-1,-1);
			}
			else if (kind != 7 && kind != 1)
			{
				// A kind 21 sheet with renderMode 1 matches none of the specific cases and falls
				// to the final else, so it is built with palette 0. Kinds 0 and 15 return before
				// releaseDecoded and keep their packed data for decoding at draw time.
				if (kind == 3)
					createImages(GameCanvas.goalPalette,0,-1,-1);
				else if (kind == 20)
				{
					createImages(0,0,-1,-1);
					if (paletteCount > 1) createImages(1,0,-1,-1);
				}
				else if (kind == 22 || kind == 23)
					createImages(GameCanvas.stadiumPalettes[3 * GameCanvas.stadium + 2],0,-1,-1);
				else if (kind == 21 && GameCanvas.renderMode != 1)
					createImages(GameCanvas.stadiumPalettes[3 * GameCanvas.stadium + 1] + ((GameCanvas.weather != 2) ? 0 : 6),0,-1,-1);
				else if (kind == 25)
					createImages(0,0,-1,-1);
				else if (kind == 0 || kind == 15)
					return;
				else
				{
					createImages(0,0,-1,-1);
				}
				if (kind == 2)
				{
					createImages(1,0,-1,-1);
					createImages(2,0,-1,-1);
					createImages(3,0,-1,-1);
					createImages(4,0,-1,-1);
				}
				// Any resource whose name contains "/n3", other than a kind 19 sheet, also gets
				// palettes 1 and 2, in addition to whatever its kind built above.
				if (name.indexOf("/n3") != -1 && kind != 19)
				{
					createImages(1,0,-1,-1);
					createImages(2,0,-1,-1);
				}
				// After this point drawing these sheets depends on the images built above, since
				// the packed pixels and per-sheet palettes are gone.
				releaseDecoded();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Header fields are read at absolute indices 2 to 7, and the sections are walked from pos + 8.
	 * Each count is 16-bit little-endian, and a zero count leaves that section's arrays null.
	 */
	private void parse(byte[] data, int pos)
	{
		try
		{
			System.gc();
			// header fields sit at fixed positions; sections start after byte 7
			int dataOffset = pos;
			dataOffset += 8;

			// 32-bit little-endian flag word; bit 1024 and bit 4096 are tested below.
			int b1 = data[2] & 255;
			b1 += (data[3] & 255) << 8;
			b1 += (data[4] & 255) << 16;
			b1 += (data[5] & 255) << 24;

			// Bit 4096 of the flag word drops the four extra bytes per part that follow the parts'
			// piece counts and offsets; when it is set, partExtra stays null.
			omitPartExtra = (b1 & 4096) != 0;

			int b0 = data[6] & 255;
			b0 += (data[7] & 255) << 8;

			// With zero frames the size tables stay null and parsing stops after the sequences, so
			// the sheet has no palette or pixel data.
			frameCount = b0;
			if (frameCount > 0)
			{
				widths = new byte[frameCount];
				heights = new byte[frameCount];
				for (int k = 0; k < frameCount; k++)
				{
					widths[k] = data[dataOffset++];
					heights[k] = data[dataOffset++];
				}
			}

			b0 = data[dataOffset++] & 255;
			b0 += (data[dataOffset++] & 255) << 8;
			if (b0 > 0)
			{
				// With bit 1024 clear a piece is four signed bytes; with it set, dx and dy are
				// 16-bit. Casting the high byte to short makes them signed, for example bytes 0xFE
				// 0xFF give -2.
				if ((b1 & 1024) == 0)
				{
					pieces = new short[b0 << 2];
					for (int k = 0; k < pieces.length; k++)
						pieces[k] = data[dataOffset++];
				}
				else
				{
					pieces = new short[b0 << 2];
					for (int k = 0; k < pieces.length; k += 4)
					{
						pieces[k] = data[dataOffset++];
						pieces[k + 1] = (short)(data[dataOffset++] & 255);
						pieces[k + 1] += (short)((data[dataOffset++] & 255) << 8);
						pieces[k + 2] = (short)(data[dataOffset++] & 255);
						pieces[k + 2] += (short)((data[dataOffset++] & 255) << 8);
						pieces[k + 3] = data[dataOffset++];
					}
				}
			}

			b0 = data[dataOffset++] & 255;
			b0 += (data[dataOffset++] & 255) << 8;
			if (b0 > 0)
			{
				// Each part record is three bytes: a piece count and a 16-bit index into pieces
				// (in units of pieces, not shorts).
				partPieceCount = new byte[b0];
				partOffset = new short[b0];
				for (int k = 0; k < b0; k++)
				{
					partPieceCount[k] = data[dataOffset++];
					partOffset[k] = (short)(data[dataOffset++] & 255);
					partOffset[k] += (short)((data[dataOffset++] & 255) << 8);
				}
				if (!omitPartExtra)
				{
					// b1 is reused from here on; the flag word is not needed after omitPartExtra
					// was taken from it.
					b1 = b0 << 2;
					partExtra = new byte[b1];
					for (int k = 0; k < b1; k++)
						partExtra[k] = data[dataOffset++];
				}
			}

			b0 = data[dataOffset++] & 255;
			b0 += (data[dataOffset++] & 255) << 8;
			if (b0 > 0)
			{
				// Each sequence entry is five bytes: part low byte, its time in ticks (read by Actor),
				// dx, dy, and flip bits in the low nibble plus two high part bits in the top of byte 4.
				seqEntries = new byte[b0 * 5];
				System.arraycopy(data,dataOffset,seqEntries,0,seqEntries.length);
				dataOffset += seqEntries.length;
			}

			b0 = data[dataOffset++] & 255;
			b0 += (data[dataOffset++] & 255) << 8;
			if (b0 > 0)
			{
				// Each sequence record is three bytes: an entry count and a 16-bit index into
				// seqEntries, counted in five-byte entries.
				seqLength = new byte[b0];
				seqOffset = new short[b0];
				for (int k = 0; k < b0; k++)
				{
					seqLength[k] = data[dataOffset++];
					seqOffset[k] = (short)(data[dataOffset++] & 255);
					seqOffset[k] += (short)((data[dataOffset++] & 255) << 8);
				}
			}

			if (frameCount <= 0)
			{
				System.gc();
				return;
			}

			// The short cast on the high byte makes b0 a signed 16-bit value; that is what allows
			// it to equal the negative tag tested below.
			b0 = (short)(data[dataOffset++] & 255);
			b0 += (short)((data[dataOffset++] & 255) << 8);
			// Colours per palette come from an unsigned byte where 0 stands for 256.
			paletteCount = data[dataOffset++] & 255;
			b1 = data[dataOffset++] & 255;
			if (b1 == 0) b1 = 256;

			// The static palettes table is filled once, by the first qualifying sheet; later
			// sheets keep their colours per instance in sheetPalettes or skip them.
			if (palettes == null && kind != 7 && kind != 5 && kind != 19 && kind != 20 && kind != 21)
			{
				// Colours are little-endian ARGB, and any colour that is not fully opaque becomes
				// 0, so partial alpha is dropped; for example 0x80FF0000 is stored as 0.
				palettes = new int[paletteCount][b1];
				for (int k = 0; k < paletteCount; k++)
				{
					hasTransparency = true;
					for (int j = 0; j < b1; j++)
					{
						int c = data[dataOffset++] & 255;
						c += (data[dataOffset++] & 255) << 8;
						c += (data[dataOffset++] & 255) << 16;
						c += (data[dataOffset++] & 255) << 24;
						if ((c & 0xFF000000) != 0xFF000000) c = 0;
						palettes[k][j] = c;
					}
				}
			}
			else if (kind == 1)
				dataOffset += (paletteCount * b1) << 2;
			else
			{
				// Colours are read only when the tag matches, and they keep their alpha. When the
				// tag does not match, the arrays stay zero and no bytes are consumed, so the codec
				// word is expected next.
				sheetPalettes = new int[paletteCount][];
				for (int k = 0; k < paletteCount; k++)
				{
					sheetPalettes[k] = new int[b1];
					if (b0 == -30584)
					{
						for (int j = 0; j < b1; j++)
						{
							int c = data[dataOffset++] & 255;
							c += (data[dataOffset++] & 255) << 8;
							c += (data[dataOffset++] & 255) << 16;
							c += (data[dataOffset++] & 255) << 24;
							if ((c & 0xFF000000) != 0xFF000000) hasTransparency = true;
							sheetPalettes[k][j] = c;
						}
					}
				}
			}

			codec = (short)(data[dataOffset++] & 255);
			codec += (short)((data[dataOffset++] & 255) << 8);
			// Rounds the colour count up to a power of two to size the index field. For 32
			// colours, b1 = 31 shifts out in five steps, giving codeMask 31 and codeShift 5. For
			// 20 colours the result is the same, and for 256 colours codeShift is 8, so every run
			// has length 1.
			if (codec == 25840)
			{
				b1--;
				codeMask = 1;
				codeShift = 0;
				while (b1 != 0)
				{
					b1 >>= 1;
					codeMask <<= 1;
					codeShift++;
				}
				codeMask--;
			}

			if (frameCount > 0)
			{
				// The first pass only sums the two-byte size prefixes, so packedData can be
				// allocated at its exact size; the second pass copies each frame's bytes into it.
				dataOffsets = new int[frameCount];
				int totalSize = 0;
				b0 = dataOffset;
				for (int k = 0; k < frameCount; k++)
				{
					int size = data[b0++] & 255;
					size += (data[b0++] & 255) << 8;
					dataOffsets[k] = totalSize;
					b0 += size;
					totalSize += size;
				}
				packedData = new byte[totalSize];
				for (int k = 0; k < frameCount; k++)
				{
					int size = data[dataOffset++] & 255;
					size += (data[dataOffset++] & 255) << 8;
					System.arraycopy(data,dataOffset,packedData,dataOffsets[k],size);
					dataOffset += size;
				}
			}
			// A truncated or malformed buffer throws inside this try and is ignored, leaving the
			// sections after the failure point unset.
			System.gc();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Called once images exist; it frees the per-sheet palettes and packed pixels, while the
	 * static palettes and the built images stay.
	 */
	private void releaseDecoded()
	{
		if (sheetPalettes != null)
		{
			for (int k = 0; k < sheetPalettes.length; k++)
				sheetPalettes[k] = null;
			sheetPalettes = null;
		}
		packedData = null;
		dataOffsets = null;
		System.gc();
	}

	/**
	 * Builds one Image per frame for one palette. currentPalette is switched temporarily because
	 * decodePixels reads it, and it is restored afterwards. palette must be below paletteCount,
	 * and frames with a zero side stay null.
	 */
	private void createImages(int palette, int mode, int rangeStart, int rangeEnd)
	{
		if (frameCount == 0) return;
		int lastFrame = frameCount - 1;
		if (frameImages == null) frameImages = new Image[paletteCount][];
		if (frameImages[palette] == null) frameImages[palette] = new Image[frameCount];
		int savedPalette = currentPalette;
		currentPalette = palette;
		System.gc();
		for (int i = 0; i <= lastFrame; i++)
		{
			int w = widths[i] & 255;
			int h = heights[i] & 255;
			if (w > 0 && h > 0)
			{
				int height = heights[i] & 255;
				int width = widths[i] & 255;
				int[] rotated = new int[height * width];
				int[] decoded;
				// Copying pixel (column k, row l) to index height-1-l + k*height turns the frame a
				// quarter turn, with rows becoming columns. For a 2 x 3 frame, pixel (1, 0) lands
				// at index 5, which is row 1, column 2 of the 3-wide result.
				if ((decoded = decodePixels(i,0)) != null)
				{
					boolean hasAlpha = false;
					int size = height * width;
					for (int j = 0; j < size; j++)
					{
						if ((decoded[j] & 0xFF000000) != 0xFF000000)
						{
							hasAlpha = true;
							break;
						}
					}
					// rotate the frame for the sideways screen
					for (int k = 0; k < width; k++)
						for (int l = 0; l < height; l++)
							rotated[height - l - 1 + k * height] = decoded[k + width * l];
					frameImages[palette][i] = Image.createRGBImage(rotated,height,width,hasAlpha);
				}
			}
		}
		System.gc();
		currentPalette = savedPalette;
		System.gc();
	}

	final int getSeqLength(int index)
	{
		return seqLength[index] & 255;
	}

	final void drawSequence(Graphics graphics, int seq, int entry, int x, int y, int flags, int offsetX, int offsetY)
	{
		// Entries are five bytes each, so entry 2 of a sequence whose offset is 10 starts at byte
		// 60.
		int idx = (seqOffset[seq] + entry) * 5;
		int part = seqEntries[idx] & 255;
		// The top two bits of the flag byte extend the part index to 10 bits. For example, part
		// byte 5 with flag 0x40 gives part 261.
		part |= (seqEntries[idx + 4] & 192) << 2;
		int dx = 0;
		// A set flip bit mirrors the entry offset: with x 100 and a stored dx of 4 the part is
		// placed at 104 unflipped and at 96 flipped.
		if ((flags & 1) != 0) dx += seqEntries[idx + 2];
		else dx -= seqEntries[idx + 2];
		int dy = 0;
		if ((flags & 2) != 0) dy += seqEntries[idx + 3];
		else dy -= seqEntries[idx + 3];
		drawPart(graphics,part,x - dx,y - dy,flags ^ (seqEntries[idx + 4] & 15),dx,dy);
	}

	final void drawPart(Graphics graphics, int part, int x, int y, int flags, int offsetX, int offsetY)
	{
		final int count = partPieceCount[part] & 255;
		// Bit 128 of currentPalette is a one-shot request to skip the pieces of frame 77 on sheet
		// kind 1. It is cleared here, so it affects only this draw.
		boolean skipFrame77 = (currentPalette & 128) != 0;
		currentPalette &= ~128;
		for (int k = 0; k < count; k++)
		{
			// Since + binds tighter than <<, this is (partOffset[part] + k) * 4; for offset 10 and
			// k 2 that is short index 48. Pieces are drawn in order, so later ones cover earlier
			// ones.
			if (skipFrame77 && kind == 1 && (pieces[partOffset[part] + k << 2] & 255) == 77)
				continue;
			drawPiece(graphics,part,k,x,y,flags,0,0);
		}
	}

	final void drawPiece(Graphics graphics, int part, int piece, int x, int y, int flags, int offsetX, int offsetY)
	{
		int offset = partOffset[part] + piece << 2;
		int flip = pieces[offset + 3] & 255;
		int frame = pieces[offset] & 255;
		// As with sequence entries, the top two bits of the flip byte extend the frame index to 10
		// bits.
		frame |= (flip & 192) << 2;
		int px = 0;
		if ((flags & 1) != 0) px = x - pieces[offset + 1];
		else px = x + pieces[offset + 1];
		int py = 0;
		if ((flags & 2) != 0) py = y - pieces[offset + 2];
		else py = y + pieces[offset + 2];
		// When flipped, the frame's own size is also subtracted so the piece mirrors around x. For
		// x 100, piece dx 5 and width 20, it covers 105 to 125 unflipped and 75 to 95 flipped.
		if ((flags & 1) != 0) px -= widths[frame] & 255;
		if ((flags & 2) != 0) py -= heights[frame] & 255;
		drawFrame(graphics,frame,px,py,flags ^ (flip & 15));
	}
	
	final void drawFrame(Graphics graphics, int frame, int x, int y, int flagBits)
	{
		int flags = flagBits;
		// For image-drawn kinds a lone horizontal flip becomes a vertical one and the reverse, so
		// flags 1 turns into 2; both flips together stay as they are.
		if (kind != 0 && kind != 1 && kind != 15)
		{
			if ((flags & 1) != 0 && (flags & 2) != 0) {}
			else if ((flags & 1) != 0)
				flags = (flags & ~1) | 2;
			else if ((flags & 2) != 0)
				flags = (flags & ~2) | 1;
		}
		// the screen is used sideways: y becomes the device x, x the device y
		y = 240 - y;
		int extent = (flags & 7) > 3 ? widths[frame] : heights[frame];
		if (extent < 0) extent += 255;
		// y is now the device x of the frame's left edge; for y 40 and height 16 that is 184, so
		// the frame ends at device x 200, which is 240 - 40.
		y -= extent;
		Image image = null;
		int hh = heights[frame] & 255;
		int ww = widths[frame] & 255;
		// Empty frames and frames wholly outside the rotated area are skipped; here x runs along
		// the 320-pixel device axis and y along the 240-pixel one.
		if (hh <= 0 || ww <= 0) return;
		if (x + ww < 0 || x >= 320) return;
		if (y + hh < 0 || y >= 240) return;
		if (kind == 0 || kind == 1)
		{
			if (kind == 1 && 77 == frame)
			{
				// images[77] must have been filled by other code; allocateImages only creates the
				// array.
				Image img = SpriteSheet.images[frame];
				boolean fx = (flags & 1) != 0;
				boolean fy = (flags & 2) != 0;
				int transform = fx ? (fy ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (fy ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
				graphics.drawRegion(img,0,0,hh,ww,transform,y,x,0);
				return;
			}
			if (kind == 15)
			{
				graphics.drawRGB(decodePixelsInto(frame,flags,sheetPalettes[currentPalette]),0,hh,y,x,hh,ww,true);
				return;
			}
			else
			{
				int[] pixels;
				// For these kinds the decoder already writes pixels in rotated order, so rows of
				// hh values are drawn directly. A negative device coordinate is clipped by moving
				// the buffer offset, for example x -3 with hh 16 skips 48 values and draws ww - 3
				// rows.
				if ((pixels = decodePixelsInto(frame,flags,paletteRows[currentPalette])) == null) return;
				try
				{
					if (y >= 0)
					{
						if (x >= 0)
						{
							graphics.drawRGB(pixels,0,hh,y,x,hh,ww,true);
							return;
						}
						graphics.drawRGB(pixels,-x * hh,hh,y,0,hh,ww + x,true);
						return;
					}
					if (x >= 0)
					{
						graphics.drawRGB(pixels,-y,hh,0,x,hh + y,ww,true);
						return;
					}
					graphics.drawRGB(pixels,-y - x * hh,hh,0,0,hh + y,ww + x,true);
					return;
				}
				catch (Exception e) {}
				return;
			}
		}
		else
		{
			// A frame without a built image is decoded and turned for this draw only; the result
			// is not stored in frameImages.
			if (frameImages != null && frameImages[currentPalette] != null)
				image = frameImages[currentPalette][frame];
			if (image == null)
			{
				int[] pixels;
				if ((pixels = decodePixels(frame,flags)) != null)
				{
					// Only sheets drawn pixel by pixel come out of the packed codec rotated; the
					// others are row-major and are turned here as createImages turns them.
					if (kind != 15 || codec != 25840)
					{
						int[] turned = new int[hh * ww];
						for (int k = 0; k < ww; k++)
							for (int l = 0; l < hh; l++)
								turned[hh - l - 1 + k * hh] = pixels[k + ww * l];
						pixels = turned;
					}
					image = Image.createRGBImage(pixels,hh,ww,hasTransparency);
				}
				else
					return;
			}
			// Bits 1 and 2 choose the transform, and bit 4 turns it further: both flips give
			// ROT180 (ROT270 with bit 4), 1 alone gives MIRROR, 2 alone gives MIRROR_ROT180, and 4
			// alone gives ROT90. Anchor 0 places the top-left corner at device (y, x).
			int w = image.getWidth();
			int h = image.getHeight();
			if ((flags & 1 ) != 0)
			{
				if ((flags & 2 ) != 0)
				{
					if ((flags & 4 ) != 0)
						graphics.drawRegion(image,0,0,w,h,Sprite.TRANS_ROT270,y,x,0);
					else
						graphics.drawRegion(image,0,0,w,h,Sprite.TRANS_ROT180,y,x,0);
				}
				else
					graphics.drawRegion(image,0,0,w,h,Sprite.TRANS_MIRROR,y,x,0);
			}
			else if ((flags & 2 ) != 0)
				graphics.drawRegion(image,0,0,w,h,Sprite.TRANS_MIRROR_ROT180,y,x,0);
			else if ((flags & 4 ) != 0)
				graphics.drawRegion(image,0,0,w,h,Sprite.TRANS_ROT90,y,x,0);
			else
				graphics.drawRegion(image,0,0,w,h,Sprite.TRANS_NONE,y,x,0);
		}
	}

	private int[] decodePixels(int index, int flags)
	{
		return decodePixelsInto(index,flags,sheetPalettes[currentPalette]);
	}

	/**
	 * Returns null when the packed data or the palette is missing; an unknown codec returns the
	 * buffer still all zero. Runs may cross row ends, because the row wrap is checked after each
	 * pixel.
	 */
	private int[] decodePixelsInto(int index, int flags, int[] palette)
	{
		int total;
		if (packedData == null || dataOffsets == null) return null;
		int w = widths[index] & 255;
		int h = heights[index] & 255;
		int[] pixels = new int[w * h];
		int[] values = palette;
		if (palette == null) return null;
		byte[] src = packedData;
		int offset = dataOffsets[index];
		int pos = 0;
		int remaining = total = w * h;
		if (codec == 25840)
		{
			// each byte holds a palette index in the low bits and a repeat count in the high bits
			if ((flags & 1) != 0)
			{
				// Horizontal mirror: row-major kinds fill each row from right to left. Rotated
				// kinds start at the last index, which holds row 0 of column w-1, and step back by
				// h for each column.
				int x = w;
				int y = total - 1;
				while (remaining > 0)
				{
					// For example, with codeShift 5 the byte 67 gives palette index 3 and a count
					// of 2, so three pixels get that colour.
					int packed = src[offset++] & 255;
					int value = values[packed & codeMask];
					int count = packed >> codeShift;
					remaining -= count + 1;
					while (count-- >= 0)
					{
						// Sheets drawn pixel by pixel are written in rotated order directly; other
						// sheets are written row-major and rotated later in createImages or drawFrame.
						if (kind == 0 || kind == 1 || kind == 15)
						{
							pixels[y] = value;
							y -= h;
							x--;
						}
						else
							pixels[pos + --x] = value;
						if (x <= 0)
						{
							x = w;
							pos += w;
							// After each full row, pos is a multiple of w, so pos / w counts the
							// rows done; row r of the last column sits at total - 1 - r.
							y = w * h - 1 - pos / w;
						}
					}
				}
			}
			else if ((flags & 2) != 0)
			{
				int y = h - 1;
				while (remaining > 0)
				{
					int packed = src[offset++] & 255;
					int value = values[packed & codeMask];
					int count = packed >> codeShift;
					remaining -= count + 1;
					while (count-- >= 0)
					{
						// Row y of a sheet drawn pixel by pixel is column h - 1 - y of the rotated
						// buffer.
						if (kind == 0 || kind == 1 || kind == 15)
							pixels[h - 1 - y + pos++ * h] = value;
						else
							pixels[y * w + pos++] = value;
						if (pos == w)
						{
							pos = 0;
							y--;
						}
					}
				}
			}
			else
			{
				// Unflipped rotated output starts at index h-1 (row 0, column 0) and steps by h
				// per pixel. Past the end it wraps to h-1 minus the rows done, so after a 4-wide
				// row it continues at h-2.
				int y = h - 1;
				while (pos < total)
				{
					int packed = src[offset++] & 255;
					int value = values[packed & codeMask];
					int count = packed >> codeShift;
					while (count-- >= 0)
					{
						if (kind == 0 || kind == 1 || kind == 15)
						{
							pos++;
							pixels[y] = value;
							y += h;
							if (y >= total) y = h - 1 - pos / w;
						}
						else
							pixels[pos++] = value;
					}
				}
			}
		}
		else if (codec == 10225)
		{
			while (pos < total)
			{
				// Codes above 127 are a run of code - 128 pixels in the colour of the next byte,
				// and other codes are one literal index; for example, 0x83 0x05 gives three pixels
				// of colour 5.
				int code = src[offset++] & 255;
				if (code > 127)
				{
					int repeated = values[src[offset++] & 255];
					code -= 128;
					while (code-- > 0)
						pixels[pos++] = repeated;
				}
				else
					pixels[pos++] = values[code];
			}
		}
		else if (codec == 22258)
		{
			while (pos < total)
			{
				// The reverse of codec 10225: codes up to 127 repeat the next byte's colour code
				// times, while code - 128 literal indices follow a higher code, so 0x82 0x01 0x02
				// gives colours 1 then 2.
				int code = src[offset++] & 255;
				if (code <= 127)
				{
					int repeated = values[src[offset++] & 255];
					while (code-- > 0)
						pixels[pos++] = repeated;
				}
				else
				{
					for (code -= 128;code-- > 0;)
						pixels[pos++] = values[src[offset++] & 255];
				}
			}
		}
		return pixels;
	}

	final void setPalette(int palette)
	{
		currentPalette = palette;
	}

	/**
	 * The result can still carry the one-shot 128 bit if no drawPart has run since it was set.
	 */
	final int getPalette()
	{
		return currentPalette;
	}

	/**
	 * Fills entries 0 to 31 of one row; no branch here writes entries past 31. For load's row 1
	 * (type 19, kits 4, primary 4, secondary 0, marker 0, kit4 4), entries 15, 20 and 12 to 14
	 * come from palette 0, entry 31 from palette 19, and 1 to 11, 16 to 19 and 24 to 28 from
	 * palette 4.
	 */
	public static void buildPaletteRow(int row, int type, int kit1Idx, int kit2Idx, int kit3Idx, int primaryIdx, int secondaryIdx, boolean secondaryAccents, boolean kitAccents, int kit4Idx, int markerIdx)
	{
		int offset;
		if (type == -1)
		{
			// Types -1 and -3 are fixed fills whose entry 31 is transparent; type -2 and the
			// positive types mix entries from several source palettes.
			for (int k = 0; k < 32; k++)
				paletteRows[row][k] = 0xFF000000;
			paletteRows[row][31] = 0;
		}
		else if (type == -2)
		{
			// Entries 2 to 9 come from kit1, 21 to 23 from kit3 and 24 to 29 from kit2; every
			// other entry stays 0, which is transparent.
			for (int k = 0; k < 32; k++)
				paletteRows[row][k] = 0;
			offset = 2;
			System.arraycopy(palettes[kit1Idx],offset,paletteRows[row],offset,8);
			offset = 21;
			System.arraycopy(palettes[kit3Idx],offset,paletteRows[row],offset,3);
			offset = 24;
			System.arraycopy(palettes[kit2Idx],offset,paletteRows[row],offset,6);
		}
		else if (type == -3)
		{
			for (int k = 0; k < 32; k++)
				paletteRows[row][k] = 0xFF555555;
			paletteRows[row][31] = 0;
		}
		else
		{
			// Base
			paletteRows[row][23] = palettes[markerIdx][23];
			paletteRows[row][20] = palettes[markerIdx][20];
			paletteRows[row][22] = palettes[markerIdx][22];
			offset = 16;
			System.arraycopy(palettes[primaryIdx],offset,paletteRows[row],offset,4);
			offset = 12;
			System.arraycopy(palettes[secondaryIdx],offset,paletteRows[row],offset,3);
			paletteRows[row][15] = palettes[markerIdx][15];
			// Index
			offset = type;
			paletteRows[row][31] = palettes[offset][31];
			offset = 1;
			System.arraycopy(palettes[kit1Idx],offset,paletteRows[row],offset,4);
			offset = 9;
			System.arraycopy(palettes[kit3Idx],offset,paletteRows[row],offset,3);
			offset = 5;
			System.arraycopy(palettes[kit2Idx],offset,paletteRows[row],offset,4);
			// Entries 29 and 30
			if (secondaryAccents)
			{
				paletteRows[row][29] = palettes[secondaryIdx][14];
				paletteRows[row][30] = palettes[secondaryIdx][13];
			}
			else
			{
				paletteRows[row][30] = palettes[type][31];
				paletteRows[row][29] = palettes[kit1Idx][4];
			}
			// Entries 24 to 28
			if (kitAccents)
			{
				// A kit4Idx of -1 or less means no fourth palette, so entries 24 and 25 are taken
				// from kit1 entries 3 and 4 instead.
				if (kit4Idx >= 0)
				{
					paletteRows[row][28] = palettes[kit4Idx][28];
					offset = 24;
					System.arraycopy(palettes[kit4Idx],offset,paletteRows[row],offset,2);
				}
				else
				{
					paletteRows[row][28] = palettes[kit1Idx][4];
					offset = 3;
					System.arraycopy(palettes[kit1Idx],offset,paletteRows[row],24,2);
				}
				offset = 2;
				System.arraycopy(palettes[kit1Idx],offset,paletteRows[row],26,2);
			}
			else
			{
				// Without kit accents, entries 26 to 28 repeat the primary palette's entries 17 to
				// 19.
				offset = 17;
				System.arraycopy(palettes[primaryIdx],offset,paletteRows[row],26,3);
				if (kit4Idx >= 0)
				{
					offset = 24;
					System.arraycopy(palettes[kit4Idx],offset,paletteRows[row],offset,2);
				}
				else
				{
					offset = 3;
					System.arraycopy(palettes[kit1Idx],offset,paletteRows[row],24,2);
				}
			}
			offset = 21;
			// Entries 21-23 always come from the palette chosen by GameCanvas.paletteOffset, and
			// they override entries 22 and 23 taken from the marker palette above.
			int paletteIdx = GameCanvas.paletteOffset + 3;
			System.arraycopy(palettes[paletteIdx],offset,paletteRows[row],offset,3);
			if (row == 2 || row == 3) paletteRows[row][0] = palettes[6][0];
			// This assignment runs last and always wins, so entry 0 comes from primaryIdx even for
			// rows 2 and 3.
			paletteRows[row][0] = palettes[primaryIdx][0];
		}
	}

	public final void drawAt(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int index, int palette)
	{
		// The clip is reset to the whole logical screen before each draw, and palette is applied
		// only for the listed kinds; other kinds keep the palette they already had. index is a
		// part index, not a sequence.
		setClipRegion(graphics,0,0,320,240);
		if (kind == 0 || kind == 1 || kind == 2 || kind == 3 || kind == 20)
			currentPalette = palette;
		drawPart(graphics,index,x,y,(flipX ? 1 : 0) | (flipY ? 2 : 0),0,0);
	}

	public final void drawWithPalette(Graphics graphics, int seq, int entry, int x, int y, int flags, int palette)
	{
		setClipRegion(graphics,0,0,320,240);
		if (kind == 0 || kind == 1 || kind == 2 || kind == 3 || kind == 20 || kind == 6)
			currentPalette = palette;
		drawSequence(graphics,seq,entry,x,y,flags,0,0);
	}

	public final void allocateImages()
	{
		// Replaces the shared array with an empty one sized by this sheet's frame count.
		images = new Image[frameCount];
	}

	public static void setClipRegion(Graphics graphics, int x, int y, int w, int h)
	{
		// The logical rectangle becomes a device rectangle at (240 - y - h, x) with the sides
		// swapped; the full screen 0, 0, 320, 240 maps to device 0, 0, 240, 320.
		graphics.setClip(240 - y - h,x,h,w);
	}

	public static void drawLine(Graphics graphics, int x0, int y0, int x1, int y1)
	{
		// A one-pixel-high logical row y lies at device column 239 - y, which is why lines
		// subtract 1 where rectangles subtract their height.
		graphics.drawLine(240 - y0 - 1,x0,240 - y1 - 1,x1);
	}

	public static void fillTriangle(Graphics graphics, int x0, int y0, int x1, int y1, int x2, int y2)
	{
		graphics.fillTriangle(240 - y0 - 1,x0,240 - y1 - 1,x1,240 - y2 - 1,x2);
	}

	public static void fillRect(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.fillRect(240 - y - h,x,h,w);
	}

	public static void drawRect(Graphics graphics, int x, int y, int w, int h)
	{
		// MIDP drawRect covers one pixel more than its size on each axis, so the outline is placed
		// one column further left so it covers the same columns as the matching fillRect.
		graphics.drawRect(240 - y - h - 1,x,h,w);
	}

	public static void drawArc(Graphics graphics, int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		// Angles start 90 degrees earlier so that the arc turns with the sideways screen.
		graphics.drawArc(240 - y - h,x,h,w,startAngle - 90,arcAngle);
	}

	public static void fillArc(Graphics graphics, int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		graphics.fillArc(240 - y - h,x,h,w,startAngle - 90,5);
	}

	public static void fillRoundRect(Graphics graphics, int x, int y, int w, int h, int arcWidth, int arcHeight)
	{
		graphics.fillRoundRect(240 - y - 5,226,5,5,3,3);
	}

	public static void drawRoundRect(Graphics graphics, int x, int y, int w, int h, int arcWidth, int arcHeight)
	{
		graphics.drawRoundRect(240 - y - 3,227,3,3,2,2);
	}

	public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor)
	{
		drawImageAnchored(graphics,image,x,y,anchor,1);
	}

	/**
	 * Mode 1 passes TRANS_NONE, which the mapping below turns into ROT90; any other mode passes
	 * ROT270, which becomes TRANS_NONE, so the image is drawn unturned on the device.
	 */
	public static void drawImageAnchored(Graphics graphics, Image image, int x, int y, int anchor, int mode)
	{
		if (mode == 1)
			drawRegionAnchored(graphics,image,0,0,image.getWidth(),image.getHeight(),Sprite.TRANS_NONE,x,y,anchor);
		else
			drawRegionAnchored(graphics,image,0,0,image.getWidth(),image.getHeight(),Sprite.TRANS_ROT270,x,y,anchor);
	}

	/**
	 * Swaps the horizontal and vertical anchor bits and advances each listed transform by a
	 * quarter turn; transforms not listed pass through unchanged. The image is drawn from its
	 * top-left corner at device position (240 - y, x).
	 */
	private static void drawRegionAnchored(Graphics graphics, Image image, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor)
	{
		// map anchors and transforms onto the rotated screen
		int anchorBits = 0;
		if ((anchor & Graphics.LEFT) != 0) anchorBits = Graphics.TOP;
		if ((anchor & Graphics.RIGHT) != 0) anchorBits |= Graphics.BOTTOM;
		if ((anchor & Graphics.TOP) != 0) anchorBits |= Graphics.RIGHT;
		if ((anchor & Graphics.BOTTOM) != 0) anchorBits |= Graphics.LEFT;
		if ((anchor & Graphics.HCENTER) != 0) anchorBits |= Graphics.VCENTER;
		if ((anchor & Graphics.VCENTER) != 0) anchorBits |= Graphics.HCENTER;
		if (transform == Sprite.TRANS_NONE) transform = Sprite.TRANS_ROT90;
		else if (transform == Sprite.TRANS_ROT90) transform = Sprite.TRANS_ROT180;
		else if (transform == Sprite.TRANS_ROT180) transform = Sprite.TRANS_ROT270;
		else if (transform == Sprite.TRANS_ROT270) transform = Sprite.TRANS_NONE;
		else if (transform == Sprite.TRANS_MIRROR) transform = Sprite.TRANS_MIRROR_ROT90;
		graphics.drawRegion(image,0,0,srcW,srcH,transform,240 - y,x,anchorBits);
	}
}
