/*
 * Turns packed game data into ready-to-draw images and animation tables, encoding raw pixels into
 * uncompressed PNG bytes in memory for Image.createImage. loadPalettes must run before any indexed
 * image is built. loadFrameSets parses each frame-set file into one flat short array and passes
 * every image opcode to prepareImage, which reuses or reserves a cache slot and queues a sorted
 * build record; loadNextEntry then builds one queued image per call. adjustUseCounts and
 * releaseUnused share the per-slot use counts, and releaseUnused empties slots whose count is zero
 * and marks them free for prepareImage to reuse.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageBank
{
	/**
	 * One array per palette file, with each 3-byte colour packed as 0xRRGGBBFF.
	 */
	private static int[] palettes[];
	
	/**
	 * Used for a file number of -1: one frame whose data offset 8 points at two zero counts, so it
	 * has no entries and no opcodes, with duration 0x7FFF.
	 */
	private static final short defaultFrame[] = { 0, 0, 0, 0, 1, 0, 8, 0x7FFF, 0, 0 } ;
	
	public static void loadPalettes()
	{
		byte[] fileRaw;
		// The index file is a list of big-endian 4-byte file numbers; trailing bytes that do not
		// make a whole int are ignored.
		int[] fileNums = new int[(fileRaw = Engine.readBytes(458770)).length >> 2];
		
		// The top byte needs no mask because shifting left by 24 drops its sign-extended bits.
		for (int i = 0, j = fileNums.length; i < j; i++)
			fileNums[i] = ((fileRaw[i << 2 | 0] << 24)) | ((fileRaw[i << 2 | 1] & 0xFF) << 16) | ((fileRaw[i << 2 | 2] & 0xFF) << 8) | (fileRaw[i << 2 | 3] & 0xFF);

		palettes = new int[fileNums.length][];
		
		for (int i = 0; i < palettes.length; i++)
		{
			byte[] palData = Engine.readBytes(fileNums[i]);
			
			// Example: bytes 12 34 56 become 0x123456FF; trailing bytes short of a full triple are
			// dropped.
			for (int j = (palettes[i] = new int[palData.length / 3]).length; --j >= 0;)
				palettes[i][j] = (palData[j * 3] << 24) | ((palData[j * 3 + 1] & 0xFF) << 16) | ((palData[j * 3 + 2] & 0xFF) << 8) | 0xFF;
		}
	}
	
	/**
	 * Index of the next queued record that loadNextEntry will build.
	 */
	private static int entryCursor;
	private static int entryCount;
	/**
	 * Five ints per record, kept sorted by fileNum as they are inserted.
	 */
	private static int[] entryRecords;	// cacheIndex, fileNum, palNum, flags, scale
	
	/**
	 * Parallel to imageCache; the arrays may be longer than imageCache.size(), and only that many
	 * slots are searched.
	 */
	private static int[] cacheKeys	= new int[20];	// fileNum, -1 when free
	private static short[] useCounts	= new short[20];

	/**
	 * Palette number per slot, read back with & 0xFF so 0xFD to 0xFF compare correctly.
	 */
	private static byte[] cacheVariants	= new byte[20];
	/**
	 * Holds (scale - 1) << 8 per slot, the same form findEntry is given.
	 */
	private static short[] cacheShifts	= new short[20];
	
	public static				Vector imageCache = new Vector(20, 20);
	
	/**
	 * Each result starts with four coordinates, the frame count at [4] and a signed value at [5],
	 * then six shorts per frame (data offset, duration, two unused, X, Y), then the inline frame
	 * data.
	 */
	public static short[][] loadFrameSets(int fileNums[])
	{
		int opCode;
		boolean byteCoords, byteDurations;
		
		short[][] frameSets = new short[fileNums.length][];

		for (int i = 0; i < frameSets.length; i++)
		{
			if (fileNums[i] == -1)
			{
				frameSets[i] = defaultFrame;
				
				continue;
			}
			
			// Restarts loading from the first record in the queue.
			entryCursor = 0;
			
			byte[] frameData;
			// The first two bytes give the total short count of the flat array, big-endian and
			// unsigned.
			short[] frameSet = new short[((frameData = Engine.readBytes(fileNums[i]))[0] & 0xFF) << 8 | (frameData[1] & 0xFF)];
			int frameIndex = 9;
			
			// A clear bit selects the one-byte encoding.
			byteCoords = (frameData[2] & 0x1) == 0x0;		// coordinate types
			byteDurations = (frameData[2] & 0x2) == 0x0;
			
			frameSet[4] = (short)(frameData[3] & 0xFF);
			frameSet[5] = frameData[4];
			
			if (byteCoords)
			{
				// In one-byte mode the first two coordinates are signed and the last two unsigned;
				// in 16-bit mode all four are signed big-endian.
				frameSet[0] = frameData[5];
				frameSet[1] = frameData[6];
				frameSet[2] = (short)(frameData[7] & 0xFF);
				frameSet[3] = (short)(frameData[8] & 0xFF);
				
				frameIndex = 9;
			}
			else
			{
				frameSet[0] = (short)(((frameData[5]) << 8) | (frameData[6] & 0xFF));
				frameSet[1] = (short)(((frameData[7]) << 8) | (frameData[8] & 0xFF));
				frameSet[2] = (short)(((frameData[9]) << 8) | (frameData[10] & 0xFF));
				frameSet[3] = (short)(((frameData[11]) << 8) | (frameData[12] & 0xFF));
				
				frameIndex = 13;
			}
			
			// Each type goes into the slot that is later overwritten with the frame's data offset.
			for (int j = 0; j < frameSet[4]; j++)								// types
				frameSet[6 + j * 6] = (short)(frameData[frameIndex++] & 0xFF);
			
			for (int j = 0; j < frameSet[4]; j++)								// frame durations
			{
				if (byteDurations)
					frameSet[7 + j * 6] = (short)(frameData[frameIndex++] & 0xFF);
				else
					frameSet[7 + j * 6] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
			}
			
			if (byteCoords)														// X pos
			{
				for (int j = 0; j < frameSet[4]; j++)
					frameSet[10 + j * 6] = (short)(frameData[frameIndex++] & 0xFF);
				for (int j = 0; j < frameSet[4]; j++)								// Y pos
					frameSet[11 + j * 6] = (short)(frameData[frameIndex++] & 0xFF);
			}
			else
			{
				for (int j = 0; j < frameSet[4]; j++)
					frameSet[10 + j * 6] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
				for (int j = 0; j < frameSet[4]; j++)								// Y pos
					frameSet[11 + j * 6] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
			}
			
			// The data area starts right after the frame records, e.g. at 24 for three frames.
			int cursor = 6 + frameSet[4] * 6, dataOffset;
			int[] op = new int[2];
			
			for (int j = 0; j < frameSet[4]; j++)
			{
				dataOffset = cursor;
				
				if (frameSet[6 + j * 6] == 0xFF)						// 0xFF: frame data follows inline
				{
					int size;
					// The entry count comes first, then five shorts per entry.
					frameSet[cursor++] = (short)(size = (frameData[frameIndex++] & 0xFF));
					
					// The extra cursor++ in the loop step moves past the fifth value so the next
					// entry starts in a fresh slot.
					for (int k = 0; k < size; k++, cursor++)
					{	// five values per entry
						frameSet[cursor] = (short)(frameData[frameIndex++] & 0xFF);
						if (byteCoords)
						{
							frameSet[++cursor] = frameData[frameIndex++];
							frameSet[++cursor] = frameData[frameIndex++];
							
							frameSet[++cursor] = (short)(frameData[frameIndex++] & 0xFF);
							frameSet[++cursor] = (short)(frameData[frameIndex++] & 0xFF);
						}
						else
						{
							frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
							frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
							
							frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
							frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
						}
					}
					
					// The opcode count follows the entries directly, which adjustUseCounts relies
					// on.
					frameSet[cursor++] = (short)(size = (frameData[frameIndex++] & 0xFF));
					
					for (int k = 0; k < size; k++, cursor++)
					{	// opcode entries
						frameSet[cursor] = (short)(opCode = (frameData[frameIndex++]));
						// After the coordinates come six bytes: scale in the high nibble and flip
						// in the low nibble, a 4-byte file number, then a palette byte. Example:
						// 0x21 gives scale 3 and flip 1.
						if (opCode == 1)										// 1: image (op, x, y, cache index, flip)
						{
							if (byteCoords)
							{
								frameSet[++cursor] = frameData[frameIndex++];
								frameSet[++cursor] = frameData[frameIndex++];
							}
							else
							{
								frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
								frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
							}
							
							// prepareImage returns the cache slot in op[0] and the flip value in
							// op[1], which become the last two of this opcode's five shorts.
							prepareImage(((frameData[frameIndex + 1]) << 24) | ((frameData[frameIndex + 2] & 0xFF) << 16) | ((frameData[frameIndex + 3] & 0xFF) << 8) | (frameData[frameIndex + 4] & 0xFF), 
										 				 frameData[frameIndex + 5] & 0xFF, 
											   			 ((frameData[frameIndex] & 0xFF) >> 4) + 1, 
											   			 (frameData[frameIndex] & 0xF), 
											   			 op);
							frameSet[++cursor] = (short)(op[0]);
							frameIndex += 6;
							
							frameSet[++cursor] = (short)(op[1]);
						}
						else
						{
							// Every non-image opcode takes seven shorts: op, a signed byte, a
							// 16-bit value and four coordinates. Opcode 4 keeps its last two
							// one-byte coordinates signed.
							frameSet[++cursor] = frameData[frameIndex++];
							frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
							
							if (byteCoords)
							{
								frameSet[++cursor] = frameData[frameIndex++];
								frameSet[++cursor] = frameData[frameIndex++];
								
								if (opCode == 4)
								{
									frameSet[++cursor] = frameData[frameIndex++];
									frameSet[++cursor] = frameData[frameIndex++];
								}
								else
								{
									frameSet[++cursor] = (short)(frameData[frameIndex++] & 0xFF);
									frameSet[++cursor] = (short)(frameData[frameIndex++] & 0xFF);
								}
							}
							else
							{
								frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
								frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
								
								frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
								frameSet[++cursor] = (short)(((frameData[frameIndex++]) << 8) | (frameData[frameIndex++] & 0xFF));
							}
						}
					}
				}
				else	// shares the data of another frame
					dataOffset = frameSet[6 + frameSet[6 + (j * 6)] * 6] | 0x8000;
				
				frameSet[6 + j * 6] = (short)(dataOffset);
			}

			frameSets[i] = frameSet;
		}
		
		return frameSets;
	}
	
	/**
	 * Builds one uncached, unflipped image; returns null for -1. Example: first byte 0x10 gives
	 * scale 2, passed as 2048 in 10-bit fixed point.
	 */
	public static Image loadImage(int fileNum, int palNum, int shadowLevel)
	{
		Image ret = null;

		if (fileNum != -1)
		{
			byte[] fileData;
			int imgScale = (((fileData = Engine.readBytes(fileNum))[0] & 0xFF) >> 4) + 1;
			
			ret = buildImage(((fileData[1] << 24) | ((fileData[2] & 0xFF) << 16) | ((fileData[3] & 0xFF) << 8) | fileData[4] & 0xFF), (fileData[5] & 0xFF), 0, imgScale << 10);
		}

		return ret;
	}
	
	public static int getEntryCount()
	{
		return entryCount;
	}
	
	/**
	 * Call only while records remain, i.e. getEntryCount times after loadFrameSets. A slot that
	 * already holds an image is skipped.
	 */
	public static void loadNextEntry()
	{
		int recordCursor = entryCursor * 5;

		// recordCursor is post-incremented over four fields, so recordCursor - 4 points back at
		// the cache index used as the target slot.
		if (imageCache.elementAt(entryRecords[recordCursor++]) == null)
			imageCache.setElementAt(
				buildImage(
					entryRecords[recordCursor++],
					entryRecords[recordCursor++],
					entryRecords[recordCursor++],
					entryRecords[recordCursor] << 10),
				entryRecords[recordCursor - 4]);

		// After the last record the queue is dropped, so the next prepareImage starts a new one.
		if (++entryCursor == entryCount)
		{
			entryRecords = null;
			entryCount = entryCursor = 0;
		}
	}
	
	/**
	 * palNum 0xFD loads a stored image file, 0xFE reads 3-byte RGB, 0xFF reads 4-byte RGBA, and
	 * lower values index palettes.
	 */
	private static Image buildImage(int fileNum, int palNum, int flipBlend, int imgScale)
	{
		byte[] data;
		
		if (palNum == 0xFD)
			return Engine.readImage(fileNum);
		else
		{
			int width = ((data = Engine.readBytes(fileNum))[0] << 8) | (data[1] & 0xFF);
			byte[] imageBytes;
			
			if (palNum < 0xFE)
			{
				// Indexed data has a 10-byte header: the width and then the eight bytes used
				// for the copied checksums.
				int height = (data.length - 10) / width;
				
				// Passing palNum -1 selects palette mode in encodePng.
				imageBytes = encodePng(palettes[palNum], data, width, height, -1, 10, flipBlend, imgScale);
			}
			else
			{
				int rgbLen = (data.length - 2) / width;
				// Example: width 10 and 302 bytes of RGB give 300 / 10 = 30, then 30 / 3 = 10
				// rows.
				rgbLen = (palNum == 0xFE ? rgbLen / 3 : rgbLen >> 2);
		
				imageBytes = encodePng(null, data, width, rgbLen, palNum, 2, flipBlend, imgScale);
			}
			
			return Image.createImage(imageBytes, 0, imageBytes.length);
		}
	}
	
	/**
	 * For each non-shared frame, skips the entry count and the five-short entries to reach the
	 * opcode list. Example: offset 24 with two entries puts the opcode count at 35 and the first
	 * opcode at 36. Counts never drop below zero.
	 */
	public static void adjustUseCounts(short[] frameSet, int delta)
	{
		if (frameSet != null)
			for (int i = frameSet[4]; --i >= 0;)
			{
				if ((frameSet[6 + i * 6] & 0x8000) == 0x0)
				{
					int opCursor = (frameSet[6 + i * 6]) + ((frameSet[(frameSet[6 + i * 6])]) * 5 + 1 + 1);
					
					for (int j = frameSet[(frameSet[6 + i * 6]) + ((frameSet[(frameSet[6 + i * 6])]) * 5 + 1)]; --j >= 0;)
						if (frameSet[opCursor] == 1)
						{
							int cacheIndex, count;
							
							if ((count = useCounts[cacheIndex = frameSet[opCursor + 3]] + delta) < 0)
								count = 0;
							
							useCounts[cacheIndex] = (short)(count);
							
							// Image opcodes take five shorts and all others seven, matching the
							// layout loadFrameSets writes.
							opCursor += 5;
						}
						else
							opCursor += 7;
				}
			}
	}
	
	/**
	 * Looks for an exact file, palette and scale match first, then a freed slot, and only then
	 * appends a slot, doubling the parallel arrays when they are full.
	 */
	private static void prepareImage(int fileNum, int palNum, int imgScale, int flipBlend, int[] result)
	{
		int cacheIndex;
		
		if ((cacheIndex = findEntry(fileNum, palNum, (imgScale - 1) << 8)) == -1)
		{
			if ((cacheIndex = findEntry(-1, 0, 0)) == -1)
			{
				if ((cacheIndex = imageCache.size()) == cacheKeys.length)
				{
					int[] tempCacheKeys = new int[cacheIndex << 1];
					byte[] tempCacheVariants	= new byte[cacheIndex << 1];
					short[] tempUseCounts	= new short[cacheIndex << 1];
					short[] tempCacheShifts	= new short[cacheIndex << 1];
					
					System.arraycopy(cacheKeys, 0, tempCacheKeys, 0, cacheIndex);
					System.arraycopy(cacheVariants, 0, tempCacheVariants, 0, cacheIndex);
					System.arraycopy(useCounts, 0, tempUseCounts, 0, cacheIndex);
					System.arraycopy(cacheShifts, 0, tempCacheShifts, 0, cacheIndex);
					
					cacheKeys = tempCacheKeys;
					cacheVariants	= tempCacheVariants;
					useCounts	= tempUseCounts;
					cacheShifts	= tempCacheShifts;
				}
				
				// Only appended slots are zeroed here; a reused slot was freed by releaseUnused,
				// which frees only at count zero.
				useCounts[cacheIndex] = 0x0;
			}
			
			// The key is recorded at once so later opcodes in the same load find this slot before
			// its image exists.
			cacheKeys[cacheIndex] = fileNum;
			cacheVariants[cacheIndex] = (byte)palNum;
			cacheShifts[cacheIndex] = (short)((imgScale - 1) << 8);
			
			// An appended slot gets a null placeholder so loadNextEntry sees it as empty.
			if (cacheIndex == imageCache.size())
				imageCache.addElement(null);
			
			// Starts with room for 20 records and doubles.
			if (entryRecords == null)
				entryRecords = new int[100];
			else if (entryCount * 5 == entryRecords.length)
			{
				int[] entryTemp = new int[entryRecords.length << 1];
				System.arraycopy(entryRecords, 0, entryTemp, 0, entryCount * 5);
				
				entryRecords = entryTemp;
			}
			
			entryRecords[entryCount * 5] = cacheIndex;
			entryRecords[entryCount * 5 + 1] = fileNum;
			entryRecords[entryCount * 5 + 2] = palNum;
			// Queued images are always built unflipped; the flip value goes to the frame opcode
			// through result[1].
			entryRecords[entryCount * 5 + 3] = 0;
			entryRecords[entryCount * 5 + 4] = imgScale;
			
			// keep the records sorted by fileNum
			for (int i = entryCount++; i > 0 && entryRecords[i * 5 + 1] < entryRecords[i * 5 - 4]; i--)
			{
				for (int k = 0; k < 5; k++)
				{
					int swap = entryRecords[i * 5 + k];
					entryRecords[i * 5 + k] = entryRecords[i * 5 - 5 + k];
					entryRecords[i * 5 - 5 + k] = swap;
				}
			}
			
			result[0] = cacheIndex;
			result[1] = flipBlend;
		}
		else
		{
			result[0] = cacheIndex;
			result[1] = flipBlend;
		}
	}
	
	/**
	 * Scans from the top, so the highest matching slot wins; real keys must also match palette and
	 * scale shift.
	 */
	private static int findEntry(int fileNum, int palNum, int scale)
	{	// fileNum -1 matches any free slot
		for (int i = imageCache.size(); --i >= 0;)
			if (cacheKeys[i] == fileNum)
				if (fileNum != -1)
				{
					if (palNum == (cacheVariants[i] & 0xFF) && scale == cacheShifts[i])
						return i;
				}
				else
					return i;
		
		return -1;
	}
	
	/**
	 * Scale is 10-bit fixed point (0x400 is 1.0) with nearest-pixel sampling; flipBlend bit 1
	 * mirrors X and bit 2 mirrors Y. Pixels go into stored, uncompressed deflate blocks inside one
	 * IDAT chunk.
	 */
	private static byte[] encodePng(int[] pal, byte[] data, int srcWidth, int srcHeight, int palNum, int dataOffset, int flipBlend, int imgScale)
	{
		boolean flipX = (flipBlend & 0x1) > 0x0, flipY = (flipBlend & 0x2) > 0x0, indexed = (palNum == -1) && (dataOffset != 0);
		int srcBytesPerPixel = 4, bytesPerPixel = 4, skippedBytes = 0;
		
		if (palNum == -1)
		{
			srcBytesPerPixel = bytesPerPixel = 1;
			// Room for the PLTE chunk (3 bytes per colour plus length, type and CRC) and the
			// 13-byte tRNS chunk.
			skippedBytes = 3 * pal.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
		}
		else if (palNum == 0xFE)
			srcBytesPerPixel = 3;
		
		// Scaled sizes round down but never fall below 1; each row gets one extra byte for its
		// filter type.
		int blockIndex = 0, scaledWidth = srcWidth * imgScale >> 10, imgWidth = (scaledWidth > 0x0 ? scaledWidth : 1), 
			    scaledHeight = srcHeight * imgScale >> 10, imgHeight = (scaledHeight > 0x0 ? scaledHeight : 1),
			    rowLen = imgWidth * bytesPerPixel + 1, rowThreshold = 0xFFFB;
		
		// Each stored deflate block holds at most 0xFFFB bytes and is cut on whole rows, so a row
		// never spans two blocks. Example: rowLen 401 gives maxLen 65531 - 65531 % 401 = 65363,
		// that is 163 rows per block.
		int maxLen = rowThreshold - (rowThreshold % rowLen),
			    idatOut = imgWidth * imgHeight * bytesPerPixel + imgHeight,
			    blockCount = ((idatOut - 1) / maxLen) + 1,
			    idatLength = idatOut + (6 + blockCount * 5),
			    mapIndex = 33, row, srcY, outOffset;
		// 57 bytes cover the signature, IHDR, IDAT length, type and CRC, and IEND.
		byte[] png = new byte[idatLength + 57 + skippedBytes];
		// file header
		png[0] = (byte)0x89;	png[1] = 0x50;		png[2] = 0x4e;			png[3] = 0x47;
		png[4] = 0x0d;			png[5] = 0x0a;		png[6] = 0x1a;			png[7] = 0x0a;
		// IHDR chunk
		png[11] = 13;				png[12] = 73;			png[13] = 72;			png[14] = 68;
		png[15] = 82;								png[18] = (byte)(imgWidth >> 8); 	png[19] = (byte)imgWidth;
														png[22] = (byte)(imgHeight >> 8); 	png[23] = (byte)imgHeight;
		// Bit depth 8; colour type 3 is palette, 6 is RGBA.
		png[24] = 8;										  png[25] = (byte)((palNum == -1) ? 3 : 6);
		
		// The CRC covers the IHDR type plus its 13 data bytes.
		int crc = crc32(png, 12, 17);
		
		png[29] = (byte)(crc >> 24);	png[30] = (byte)(crc >> 16);	png[31] = (byte)(crc >> 8);		png[32] = (byte)crc;
		// PLTE and tRNS chunks for indexed images
		if (palNum == -1)
		{
			int palLen = pal.length * 3;
			
			png[35] = (byte)(palLen >> 8);	png[36] = (byte)(palLen);
			png[37] = 80 ;																				png[38] = 76 ;
			png[39] = 84 ;																				png[40] = 69 ;
			
			for (mapIndex = 41, outOffset = 0; outOffset < pal.length; outOffset++)
			{
				png[mapIndex++] = (byte)(pal[outOffset] >> 24);
				png[mapIndex++] = (byte)(pal[outOffset] >> 16);
				png[mapIndex++] = (byte)(pal[outOffset] >>  8);
			}
			
			crc = crc32(png, mapIndex - palLen - 4, palLen + 4);
			
			png[mapIndex++] = (byte)(crc >> 24);			png[mapIndex++] = (byte)(crc >>> 16);
			png[mapIndex++] = (byte)(crc >>  8);			png[mapIndex++] = (byte)(crc);
			//		tRNS chunk: palette entry 0 is transparent
			mapIndex += 3;
			
			png[mapIndex++] = 1;								png[mapIndex++] = 116;							png[mapIndex++] = 82;
			png[mapIndex++] = 78;								png[mapIndex++] = 83;								++mapIndex;
			
			crc = crc32(png, mapIndex - 5, 5);
			
			png[mapIndex++] = (byte)(crc >> 24);			png[mapIndex++] = (byte)(crc >>> 16);
			png[mapIndex++] = (byte)(crc >>  8);			png[mapIndex++] = (byte)(crc);
		}
		
		png[mapIndex++] = (byte)(idatLength >> 24);												// idat chunk header
		png[mapIndex++] = (byte)(idatLength >> 16);
		png[mapIndex++] = (byte)(idatLength >> 8);
		png[mapIndex++] = (byte)(idatLength);
		
		int idatHeadIndex = mapIndex;
	
		png[mapIndex++] = 73;	png[mapIndex++] = 68;	png[mapIndex++] = 65;	png[mapIndex++] = 84;
		// 0x78 0x01 is a zlib header for a 32K window with no preset dictionary.
		png[mapIndex++] = 120;png[mapIndex++] = 1;  														// zlib header
	
		int adler = 1;	// adler checksum value
		int blockLen = maxLen;
		// Only unscaled, unflipped palette output copies source bytes unchanged, so the Adler-32
		// and IDAT CRC stored in data[2..9] can be reused.
		boolean copyAdler = (imgScale == 0x400 && flipBlend == 0x0 && indexed);
		
		for (row = 0; blockIndex < blockCount; blockIndex++)
		{
			// Only the last block sets the final-block bit. Example: idatOut 100000 with maxLen
			// 65363 gives two blocks, the last 34637 bytes long.
			if (blockIndex == blockCount - 1)
			{
				png[mapIndex] = 1;
				blockLen = ((idatOut - 1) % maxLen) + 1;
			}
			
			++mapIndex;
			
			int invLen = blockLen ^ 0xFFFF;	// stored block header
			
			// LEN and its one's complement NLEN are little-endian, as stored deflate blocks
			// require.
			png[mapIndex++] = (byte)(blockLen);			png[mapIndex++] = (byte)(blockLen >> 8);
			png[mapIndex++] = (byte)(invLen);		png[mapIndex++] = (byte)(invLen >> 8);
			
			for (int blockPos = 0; row < imgHeight && blockPos < blockLen; row++)
			{
				// Skipping one byte leaves the row's filter type at 0, meaning no filter.
				blockPos += rowLen;		++mapIndex;
				
				srcY =  (flipY ? (imgHeight - row - 1) : row);
				
				// Example: scale 2048 maps output row 5 to source row 5 * 1024 / 2048 = 2.
				if (imgScale != 0x400)
					srcY = (srcY << 10 ) / imgScale;
				
				for (int i = 0, srcOff; i < imgWidth; i++)
				{
					outOffset = (!flipX ? i : (imgWidth - i - 1));
			
					if (imgScale != 0x400)
						outOffset = (outOffset << 10 ) / imgScale;
					
					png[mapIndex++] = data[srcOff = dataOffset + (srcY * srcWidth + outOffset) * srcBytesPerPixel];

					if (palNum != -1)
					{
						png[mapIndex++] = data[srcOff + 1];
						png[mapIndex++] = data[srcOff + 2];
						// RGB sources get full alpha.
						png[mapIndex++] = (byte)(palNum == 0xFF ? data[srcOff + 3] : 0xFF);
					}
				}
			}
			
			if (!copyAdler)
			{
				// Adds this block's bytes to the running Adler-32; blocks end on row boundaries,
				// so the last blockLen bytes written are exactly the block.
				int sumB = adler >>> 16;
				
				adler = adler & 0xFFFF;
				
				for (int k = mapIndex - blockLen; k < mapIndex; k++)
				{
					adler = (adler + (png[k] & 0xFF)) % 65521;
					sumB = (sumB + adler) % 65521;
				}
				
				adler = (sumB << 16) + adler;
			}
		}
		
		if (copyAdler)
		{	// checksums stored in the source data
			png[mapIndex++] = data[2];				png[mapIndex++] = data[3];
			png[mapIndex++] = data[4];				png[mapIndex++] = data[5];
			png[mapIndex++] = data[6];				png[mapIndex++] = data[7];
			png[mapIndex++] = data[8];				png[mapIndex++] = data[9];
		}
		else
		{
			png[mapIndex++] = (byte)(adler >> 24);			png[mapIndex++] = (byte)(adler >>> 16);
			png[mapIndex++] = (byte)(adler >>  8);			png[mapIndex++] = (byte)(adler);
	
			// The CRC covers the IDAT type and all data after it.
			crc = crc32(png, idatHeadIndex, mapIndex - idatHeadIndex);
			
			png[mapIndex++] = (byte)(crc >> 24);			png[mapIndex++] = (byte)(crc >>> 16);
			png[mapIndex++] = (byte)(crc >>  8);			png[mapIndex++] = (byte)(crc);
		}
		
		// Skips the zero length of IEND; the last four bytes are its fixed CRC.
		mapIndex += 4;		// end chunk
		
		png[mapIndex++] = 73;		png[mapIndex++] = 69;		png[mapIndex++] = 78;		png[mapIndex++] = 68;
		png[mapIndex++] = -82;		png[mapIndex++] = 66;		png[mapIndex++] = 96;		png[mapIndex] = -126;
		
		return png;
	}
	
	private static int[] crcTable;
	
	/**
	 * Standard CRC-32 using the reflected polynomial 0xEDB88320, with the table built on the first
	 * call.
	 */
	private static int crc32(byte[] buf, int offset, int len)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];
			
			for (int n = 0, c, k; n < crcTable.length; n++)
			{
				for (k = 0, c = n; k < 8; k++)
				{
					if ((c & 1) != 0)
						c = 0xEDB88320 ^ (c >>> 1);
					else
						c = (c >>> 1);
				}
				
				crcTable[n] = c;
			}
		}
     
		int crc = 0xFFFFFFFF;
		
		for (int i = offset, j = offset + len; i < j; i++)
			crc = crcTable[ (crc ^ buf[i]) & 0xFF ] ^ (crc >>> 8);
		
		return crc ^ 0xFFFFFFFF;
	}
	
	/**
	 * Slots stay in place so cache indexes held by frame sets remain valid. A zero-count slot
	 * whose image is still null keeps its key.
	 */
	public static void releaseUnused()
	{
		for (int i = imageCache.size(); --i >= 0;)
			if (useCounts[i] == 0)
				if (imageCache.elementAt(i) != null)
				{
					imageCache.setElementAt(null, i);
					cacheKeys[i] = -1;
				}
	}
}
