/*
 * Decodes PPM-compressed bytes: for each symbol a range decoder picks a state from the current
 * context's frequencies, escaping to shorter suffix contexts when the symbol is not there, and the
 * model then grows its tree of contexts from the decoded symbol. The constructor builds the lookup
 * tables, allocate takes the memory, restart seeds an order-0 context of all 256 symbols, and
 * decode is then called as input arrives. The range registers, the context pointers and the memory
 * block persist between decode calls, so decoding resumes where it stopped. Raw symbols fill a
 * text area at the bottom of the block while contexts and states are carved from the units area
 * above it; when either runs out, restoreModel restarts or prunes the model.
 */
package LorraRex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The model of PPMd variant I revision 1 (zip method 98): the statistics of contexts of up to 16
 * symbols, the range decoder that reads symbols with them, and the sub-allocator that keeps them
 * in one block of memory of 12-byte units. When the memory is full the model restarts, or with
 * restoration method 1 cuts off the contexts it can spare.
 *
 * <p>Layout in the memory block: a state is 6 bytes (symbol, frequency, successor); a context is
 * one unit (number of states - 1, flags, total frequency, states, suffix), and a context of one
 * state holds that state in place of its total frequency and states. A free block starts with a
 * stamp of -1, the next free block and its size in units.
 */
class PpmdModel {
  private static final int MAX_ORDER = 16;
  /**
   * A state whose frequency passes this after an increment makes its context rescale.
   */
  private static final int MAX_FREQ = 124;
  private static final int UNIT_SIZE = 12;
  /**
   * Size classes of blocks; the constructor makes them 1, 2, 3, 4, 6, 8, 10, 12, 15 ... up to 128
   * units.
   */
  private static final int NUM_INDEXES = 38;
  /**
   * Adaptation speed: getMean divides by 2^7, and a SEE context stops doubling once its shift
   * reaches 7.
   */
  private static final int PERIOD_BITS = 7;
  /**
   * One-state contexts give their probability out of 2^14, which is why decodeSymbol shifts range
   * right by 14.
   */
  private static final int BIN_SCALE = 1 << 14;
  /**
   * A byte is shifted into the decoder when the top bytes of low and low + range agree, or when
   * range drops below BOT.
   */
  private static final long TOP = 1 << 24;
  private static final long BOT = 1 << 15;
  /**
   * Keeps the long registers within unsigned 32 bits.
   */
  private static final long MASK32 = 0xFFFFFFFFL;
  /**
   * Stamp at the start of a free block; glueFreeBlocks and expandTextArea recognise free blocks by
   * it.
   */
  private static final int EMPTY_NODE = -1;
  /**
   * Index after the 24 rows of 32 SEE contexts, used for contexts of 256 states, whose escape
   * frequency is fixed at 1.
   */
  private static final int DUMMY_SEE = 24 * 32;
  // More bytes than the decoding of one symbol can read.
  private static final int SYMBOL_MARGIN = 256;
  /**
   * Indexed by a binary probability shifted right by 10 (0 to 15, since the probability is below
   * 2^14) to give initEsc.
   */
  private static final int[] EXP_ESCAPE = {25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2};
  /**
   * Seeds binSumm, divided by one more than the bucket's upper count.
   */
  private static final int[] INIT_BIN_ESC = {
    0x3CDD, 0x1F3F, 0x59BF, 0x48F3, 0x64A1, 0x5ABC, 0x6632, 0x6051
  };

  private final int maxOrder;
  private final int size;
  /**
   * size is a multiple of 2^20, so this is 4; offset 0 stays unused and a pointer of 0 can mean
   * none.
   */
  private final int alignOffset;
  /**
   * Null until allocate succeeds.
   */
  private byte[] mem;
  private int restoreMethod;

  /**
   * The context the next symbol is decoded in; escapes move it to shorter suffixes.
   */
  private int minContext;
  /**
   * The longest context of the last symbol, where updateModel starts adding states.
   */
  private int maxContext;
  /**
   * Offset of the state of the last decoded symbol.
   */
  private int foundState;
  /**
   * How many orders below the longest context the model works; at 0, nextContext can follow a
   * successor without updating.
   */
  private int orderFall;
  /**
   * Set from the binary escape probability and added into the total of a context that grows from
   * one state to two.
   */
  private int initEsc;
  /**
   * 1 after the most probable state was decoded; feeds the binary probability index.
   */
  private int prevSuccess;
  /**
   * Counts successes from initRL up; its sign selects a binSumm column through (runLength >> 26) &
   * 0x20.
   */
  private int runLength;
  /**
   * Minus one more than min(maxOrder, 12); maxOrder 6 gives -7.
   */
  private int initRL;
  /**
   * Output of makeEscFreq for the escape share of the current decode.
   */
  private int escFreq;

  /**
   * At 0 the next rare allocation glues free blocks first; gluing sets it to 8192 and each
   * allocation taken from the text gap lowers it.
   */
  private int glueCount;
  /**
   * The unused gap of the units area: state arrays are taken from loUnit upward, new contexts from
   * hiUnit downward.
   */
  private int loUnit;
  private int hiUnit;
  /**
   * Next free byte of the text area, where decoded symbols are written; a successor below
   * unitsStart points into it.
   */
  private int text;
  /**
   * Lowest byte of the units area; the gap between text and unitsStart can still be taken by
   * allocUnitsRare.
   */
  private int unitsStart;
  private final int[] indx2Units = new int[NUM_INDEXES];
  /**
   * Class for n units at index n - 1, rounded up: 5 units gives class 4, which holds 6.
   */
  private final int[] units2Indx = new int[128];
  /**
   * Heads of the free lists of each class, 0 when empty.
   */
  private final int[] freeList = new int[NUM_INDEXES];
  /**
   * Number of blocks on each free list, used by getUsedMemory.
   */
  private final int[] stamps = new int[NUM_INDEXES];
  /**
   * Maps a suffix context's numStats to a binSumm column offset of 0, 2, 4 or 6.
   */
  private final int[] ns2BSIndx = new int[256];
  /**
   * Buckets of counts: 0 to 4 map to themselves, then runs of growing length share a bucket.
   */
  private final int[] ns2Indx = new int[260];
  private final int[] binSumm = new int[25 * 64];
  private final int[] seeSumm = new int[DUMMY_SEE + 1];
  private final int[] seeShift = new int[DUMMY_SEE + 1];
  private final int[] seeCount = new int[DUMMY_SEE + 1];
  /**
   * -1 for symbols still possible after an escape, 0 for masked ones, so freq & mask drops masked
   * states.
   */
  private final int[] charMask = new int[256];
  private final int[] maskedStates = new int[256];
  private final byte[] swap = new byte[6];

  /**
   * Set once the four starting code bytes are read; later calls skip that step.
   */
  private boolean rangeStarted;
  private long low;
  private long code;
  private long range;
  private CompressionDecoder.BitInput in;

  public PpmdModel(int maxOrder, int memMB) {
    this.maxOrder = maxOrder;
    // 16 MB gives 16777216 bytes.
    this.size = memMB << 20;
    this.alignOffset = 4 - (size & 3);
    // Classes grow by 1 unit for the first four, then 2, 3 and 4; each entry of units2Indx maps to
    // the smallest class that holds it.
    for (int i = 0, k = 0; i < NUM_INDEXES; i++) {
      int step = i >= 12 ? 4 : (i >> 2) + 1;
      do {
        units2Indx[k++] = i;
      } while (--step != 0);
      indx2Units[i] = k;
    }
    ns2BSIndx[0] = 0;
    ns2BSIndx[1] = 2;
    Arrays.fill(ns2BSIndx, 2, 11, 4);
    Arrays.fill(ns2BSIndx, 11, 256, 6);
    int i = 0;
    for (; i < 5; i++) {
      ns2Indx[i] = i;
    }
    // Trace: from i = 5 with k = 1, entry 5 gets 5, then entries 6 and 7 get 6, entries 8 to 10
    // get 7, and so on.
    for (int m = i, k = 1; i < 260; i++) {
      ns2Indx[i] = m;
      if (--k == 0) {
        k = ++m - 4;
      }
    }
  }

  /** Takes the model's memory, unless it is more than limit bytes. */
  public boolean allocate(long limit) {
    // The model keeps its memory unallocated and reports false when it needs more than limit
    // bytes.
    if (size > limit) {
      return false;
    }
    mem = new byte[alignOffset + size];
    return true;
  }

  /** Starts the model afresh with a restoration method: 0 restart, 1 cut off. */
  public void restart(int restoreMethod) {
    // Only methods 0 and 1 are handled; anything above raises 101.
    if (restoreMethod > 1) {
      throw new DecoderException(101, "Unsupported restoration method.");
    }
    this.restoreMethod = restoreMethod;
    restartModel();
    // With shift at PERIOD_BITS, the dummy context never takes the doubling step in decodeSymbol.
    seeShift[DUMMY_SEE] = PERIOD_BITS;
    seeCount[DUMMY_SEE] = 64;
  }

  /**
   * Decodes symbols into out while enough input waits: 0 when it needs more input, 1 at the end
   * mark. Once the input has ended, running out of it is an error (130).
   */
  public int decode(CompressionDecoder.BitInput in, ByteArrayOutputStream out) {
    // Kept for readByte, which reads through the current input.
    this.in = in;
    if (!rangeStarted) {
      // Waits for four bytes unless the input has ended, in which case a short input makes
      // readByte raise 130.
      if (!in.isEnded() && in.available() < 4) {
        return 0;
      }
      low = 0;
      range = MASK32;
      code = 0;
      for (int i = 0; i < 4; i++) {
        code = (code << 8) | readByte();
      }
      // A code of all ones is rejected before any symbol is decoded.
      if (code == MASK32) {
        throw new DecoderException(101, "Bad compressed data.");
      }
      rangeStarted = true;
    }
    for (;;) {
      // Buffering SYMBOL_MARGIN bytes first lets decodeSymbol finish a symbol without stopping
      // midway; after the input ends the rest is decoded as it is.
      if (!in.isEnded() && in.available() < SYMBOL_MARGIN) {
        return 0;
      }
      // -1 is an escape past the root context (the end mark); -2 is a count outside the context's
      // total.
      int symbol = decodeSymbol();
      if (symbol == -1) {
        return 1;
      }
      if (symbol < 0) {
        throw new DecoderException(101, "Bad compressed data.");
      }
      out.write(symbol);
    }
  }

  // Memory access.

  private int u8(int o) {
    return mem[o] & 0xFF;
  }

  private int u16(int o) {
    // Values are little-endian: bytes at o and o + 1 give 16 bits, two of those give 32.
    return (mem[o] & 0xFF) | (mem[o + 1] & 0xFF) << 8;
  }

  private int u32(int o) {
    return u16(o) | u16(o + 2) << 16;
  }

  private void put16(int o, int v) {
    mem[o] = (byte) v;
    mem[o + 1] = (byte) (v >> 8);
  }

  private void put32(int o, int v) {
    put16(o, v);
    put16(o + 2, v >> 16);
  }

  private int freq(int s) {
    return mem[s + 1] & 0xFF;
  }

  private void setFreq(int s, int v) {
    mem[s + 1] = (byte) v;
  }

  private int successor(int s) {
    return u32(s + 2);
  }

  private void setSuccessor(int s, int v) {
    put32(s + 2, v);
  }

  /**
   * Stores the number of states minus one, so 0 means one state and 255 means 256.
   */
  private int numStats(int c) {
    return mem[c] & 0xFF;
  }

  private int flags(int c) {
    return mem[c + 1] & 0xFF;
  }

  private void setFlags(int c, int v) {
    mem[c + 1] = (byte) v;
  }

  private int summFreq(int c) {
    return u16(c + 2);
  }

  private void setSummFreq(int c, int v) {
    put16(c + 2, v);
  }

  private int stats(int c) {
    return u32(c + 4);
  }

  private int suffix(int c) {
    return u32(c + 8);
  }

  private static int oneState(int c) {
    // A one-state context keeps its state in bytes 2 to 7, over its total frequency and states
    // pointer.
    return c + 2;
  }

  private static int hiBit(int symbol, int flag) {
    // Symbols 0x40 and above set the flag; contexts keep it to pick SEE and binary probability
    // slots.
    return symbol >= 0x40 ? flag : 0;
  }

  private void copyState(int from, int to) {
    System.arraycopy(mem, from, mem, to, 6);
  }

  private void swapStates(int a, int b) {
    System.arraycopy(mem, a, swap, 0, 6);
    copyState(b, a);
    System.arraycopy(swap, 0, mem, b, 6);
  }

  private int u2i(int nu) {
    return units2Indx[nu - 1];
  }

  // The sub-allocator.

  private void insertNode(int node, int indx) {
    // Stamps the block free, links it before the old head and records its class size for gluing.
    put32(node, EMPTY_NODE);
    put32(node + 4, freeList[indx]);
    put32(node + 8, indx2Units[indx]);
    freeList[indx] = node;
    stamps[indx]++;
  }

  private int removeNode(int indx) {
    // The list must not be empty; callers check freeList first.
    int node = freeList[indx];
    freeList[indx] = u32(node + 4);
    stamps[indx]--;
    return node;
  }

  /**
   * Keeps the first units of the block for the caller and frees the rest; a class of 15 units
   * split for 6 frees 9 as one unit plus 8.
   */
  private void splitBlock(int ptr, int oldIndx, int newIndx) {
    int nu = indx2Units[oldIndx] - indx2Units[newIndx];
    ptr += indx2Units[newIndx] * UNIT_SIZE;
    int i = u2i(nu);
    // When the remainder matches no class, the next smaller class is freed and the leftover goes
    // to the class that matches it.
    if (indx2Units[i] != nu) {
      int k = indx2Units[--i];
      insertNode(ptr + k * UNIT_SIZE, nu - k - 1);
    }
    insertNode(ptr, i);
  }

  private void glueFreeBlocks() {
    glueCount = 1 << 13;
    Arrays.fill(stamps, 0);
    // The unit at LoUnit guards the end of the blocks below it.
    if (loUnit != hiUnit) {
      put32(loUnit, 0);
    }
    // The first pass chains every free block of nonzero size and absorbs each free block lying
    // right after it, setting the absorbed size to 0.
    int head = 0;
    int prev = -1;
    for (int i = 0; i < NUM_INDEXES; i++) {
      int next = freeList[i];
      freeList[i] = 0;
      while (next != 0) {
        int node = next;
        if (u32(node + 8) != 0) {
          if (prev < 0) {
            head = node;
          } else {
            put32(prev + 4, node);
          }
          prev = node;
          int node2;
          while (u32(node2 = node + u32(node + 8) * UNIT_SIZE) == EMPTY_NODE) {
            put32(node + 8, u32(node + 8) + u32(node2 + 8));
            put32(node2 + 8, 0);
          }
        }
        // A kept block's link is read here before the next kept block overwrites it in the chain.
        next = u32(node + 4);
      }
    }
    if (prev < 0) {
      head = 0;
    } else {
      put32(prev + 4, 0);
    }
    // The second pass refiles each merged block, cutting 128-unit pieces first; 300 units becomes
    // two 128-unit blocks and one of 44.
    while (head != 0) {
      int node = head;
      head = u32(node + 4);
      int nu = u32(node + 8);
      if (nu == 0) {
        continue;
      }
      for (; nu > 128; nu -= 128, node += 128 * UNIT_SIZE) {
        insertNode(node, NUM_INDEXES - 1);
      }
      int i = u2i(nu);
      if (indx2Units[i] != nu) {
        int k = indx2Units[--i];
        insertNode(node + k * UNIT_SIZE, nu - k - 1);
      }
      insertNode(node, i);
    }
  }

  private int allocUnitsRare(int indx) {
    // Gluing runs when the count is used up; a glued block of the wanted class is taken at once.
    if (glueCount == 0) {
      glueFreeBlocks();
      if (freeList[indx] != 0) {
        return removeNode(indx);
      }
    }
    int i = indx;
    // Otherwise the next larger class that has a free block is split.
    do {
      if (++i == NUM_INDEXES) {
        int numBytes = indx2Units[indx] * UNIT_SIZE;
        glueCount--;
        // With no larger block, units are taken from the top of the text gap when it is big
        // enough, else 0 means memory is full.
        return unitsStart - text > numBytes ? (unitsStart -= numBytes) : 0;
      }
    } while (freeList[i] == 0);
    int block = removeNode(i);
    splitBlock(block, i, indx);
    return block;
  }

  private int allocUnits(int indx) {
    // The class list first, then the gap above loUnit, then the rare path.
    if (freeList[indx] != 0) {
      return removeNode(indx);
    }
    int numBytes = indx2Units[indx] * UNIT_SIZE;
    if (numBytes <= hiUnit - loUnit) {
      int block = loUnit;
      loUnit += numBytes;
      return block;
    }
    return allocUnitsRare(indx);
  }

  private int shrinkUnits(int oldPtr, int oldNU, int newNU) {
    int i0 = u2i(oldNU);
    int i1 = u2i(newNU);
    // Sizes in the same class share a block, so nothing moves.
    if (i0 == i1) {
      return oldPtr;
    }
    // A free block of the smaller class takes the data and the old block is freed whole; else the
    // old block is split in place.
    if (freeList[i1] != 0) {
      int ptr = removeNode(i1);
      System.arraycopy(mem, oldPtr, mem, ptr, newNU * UNIT_SIZE);
      insertNode(oldPtr, i0);
      return ptr;
    }
    splitBlock(oldPtr, i0, i1);
    return oldPtr;
  }

  private void specialFreeUnit(int ptr) {
    // A unit at the bottom of the units area goes back to the text gap by raising unitsStart.
    if (ptr != unitsStart) {
      insertNode(ptr, 0);
    } else {
      unitsStart += UNIT_SIZE;
    }
  }

  private int moveUnitsUp(int oldPtr, int nu) {
    int indx = u2i(nu);
    // Blocks far above unitsStart stay; an empty list has head 0, which every block is above, so
    // nothing moves either.
    if (oldPtr > unitsStart + 16 * 1024 || oldPtr > freeList[indx]) {
      return oldPtr;
    }
    int ptr = removeNode(indx);
    System.arraycopy(mem, oldPtr, mem, ptr, nu * UNIT_SIZE);
    // A block moved from unitsStart returns its space to the text gap instead of a free list.
    if (oldPtr != unitsStart) {
      insertNode(oldPtr, indx);
    } else {
      unitsStart += indx2Units[indx] * UNIT_SIZE;
    }
    return ptr;
  }

  private void expandTextArea() {
    int[] count = new int[NUM_INDEXES];
    if (loUnit != hiUnit) {
      put32(loUnit, 0);
    }
    // Free blocks lying at unitsStart are stamped 0 and counted, and unitsStart rises past them;
    // free blocks of 2 and 4 units there raise it by 72 bytes.
    int node = unitsStart;
    while (u32(node) == EMPTY_NODE) {
      int nu = u32(node + 8);
      put32(node, 0);
      count[u2i(nu)]++;
      node += nu * UNIT_SIZE;
    }
    unitsStart = node;
    // Each list then loses exactly the counted blocks whose stamp is 0.
    for (int i = 0; i < NUM_INDEXES; i++) {
      // prev is the block whose next field leads on, or -1 for the list's head.
      int prev = -1;
      while (count[i] != 0) {
        node = prev < 0 ? freeList[i] : u32(prev + 4);
        while (u32(node) == 0) {
          node = u32(node + 4);
          if (prev < 0) {
            freeList[i] = node;
          } else {
            put32(prev + 4, node);
          }
          stamps[i]--;
          if (--count[i] == 0) {
            break;
          }
        }
        prev = node;
      }
    }
  }

  private long getUsedMemory() {
    long free = 0;
    for (int i = 0; i < NUM_INDEXES; i++) {
      free += (long) stamps[i] * indx2Units[i];
    }
    // Used bytes are the total minus the unit gap, the text gap and the units on free lists.
    return size - (long) (hiUnit - loUnit) - (unitsStart - text) - free * UNIT_SIZE;
  }

  // The model.

  private void restartModel() {
    Arrays.fill(freeList, 0);
    Arrays.fill(stamps, 0);
    // Text restarts at alignOffset; the units area takes 7/8 of the memory in whole units: for 1
    // MB, unitsStart is 131132 and text has 131128 bytes.
    text = alignOffset;
    hiUnit = text + size;
    loUnit = unitsStart = hiUnit - size / 8 / UNIT_SIZE * 7 * UNIT_SIZE;
    glueCount = 0;

    // The model starts as if the longest order had just fallen away.
    orderFall = maxOrder;
    runLength = initRL = -(Math.min(maxOrder, 12)) - 1;
    prevSuccess = 0;

    // The root context takes the top unit: 256 states (numStats 255), no suffix, total 257.
    hiUnit -= UNIT_SIZE;
    minContext = maxContext = hiUnit;
    put32(minContext + 8, 0);
    mem[minContext] = (byte) 255;
    setFlags(minContext, 0);
    setSummFreq(minContext, 256 + 1);
    // Its 256 states of 6 bytes fill 128 units taken from loUnit.
    foundState = loUnit;
    loUnit += 256 / 2 * UNIT_SIZE;
    put32(minContext + 4, foundState);
    for (int i = 0; i < 256; i++) {
      int s = foundState + i * 6;
      mem[s] = (byte) i;
      setFreq(s, 1);
      setSuccessor(s, 0);
    }

    // i ends past the counts in bucket m, so each of the 8 values is BIN_SCALE minus a seed
    // divided by i + 1; row 0 ends at i = 1 and divides by 2.
    for (int i = 0, m = 0; m < 25; m++) {
      while (ns2Indx[i] == m) {
        i++;
      }
      for (int k = 0; k < 8; k++) {
        int val = BIN_SCALE - INIT_BIN_ESC[k] / (i + 1);
        for (int r = 0; r < 64; r += 8) {
          binSumm[m * 64 + k + r] = val;
        }
      }
    }
    // SEE contexts start with shift 3, count 7 and a sum that grows with the bucket.
    for (int i = 0, m = 0; m < 24; m++) {
      while (ns2Indx[i + 3] == m + 3) {
        i++;
      }
      for (int k = 0; k < 32; k++) {
        seeShift[m * 32 + k] = PERIOD_BITS - 4;
        seeSumm[m * 32 + k] = (2 * i + 5) << (PERIOD_BITS - 4);
        seeCount[m * 32 + k] = 7;
      }
    }
  }

  /**
   * Shrinks the states to the units numStats needs, scales frequencies down by scale with rounding
   * (scale 1 turns 7 into 4) and recomputes the escape share and flag 0x08.
   */
  private void refresh(int ctx, int oldNU, int scale) {
    int i = numStats(ctx);
    int s = shrinkUnits(stats(ctx), oldNU, (i + 2) >> 1);
    put32(ctx + 4, s);
    // Flag 0x10 is kept, and 0x04 only when halving.
    int flags = (flags(ctx) & (0x10 + 0x04 * scale)) + hiBit(u8(s), 0x08);
    int escFreq = summFreq(ctx) - freq(s);
    int sumFreq = (freq(s) + scale) >> scale;
    setFreq(s, sumFreq);
    do {
      s += 6;
      escFreq -= freq(s);
      int f = (freq(s) + scale) >> scale;
      setFreq(s, f);
      sumFreq += f;
      flags |= hiBit(u8(s), 0x08);
    } while (--i != 0);
    setSummFreq(ctx, sumFreq + ((escFreq + scale) >> scale));
    setFlags(ctx, flags);
  }

  private int cutOff(int ctx, int order) {
    // A one-state context survives when its successor is a context whose subtree survives, or when
    // its order is at most 9.
    if (numStats(ctx) == 0) {
      int s = oneState(ctx);
      if (successor(s) >= unitsStart) {
        setSuccessor(s, order < maxOrder ? cutOff(successor(s), order + 1) : 0);
        if (successor(s) != 0 || order <= 9) {
          return ctx;
        }
      }
      specialFreeUnit(ctx);
      return 0;
    }
    int tmp = (numStats(ctx) + 2) >> 1;
    // States are moved up first so the low area can later go to the text.
    put32(ctx + 4, moveUnitsUp(stats(ctx), tmp));
    int i = numStats(ctx);
    // From the last state back, states whose successor is below unitsStart (text or 0) lose it and
    // swap to the end; i counts the survivors minus one.
    for (int s = stats(ctx) + i * 6; s >= stats(ctx); s -= 6) {
      if (successor(s) < unitsStart) {
        int s2 = stats(ctx) + 6 * i--;
        setSuccessor(s, 0);
        swapStates(s, s2);
      } else {
        setSuccessor(s, order < maxOrder ? cutOff(successor(s), order + 1) : 0);
      }
    }
    // The root keeps all its states; another context with none left is freed, with one becomes
    // one-state form, else it is refreshed.
    if (i != numStats(ctx) && order != 0) {
      mem[ctx] = (byte) i;
      int s = stats(ctx);
      if (i < 0) {
        insertNode(s, u2i(tmp));
        specialFreeUnit(ctx);
        return 0;
      }
      if (i == 0) {
        setFlags(ctx, (flags(ctx) & 0x10) + hiBit(u8(s), 0x08));
        copyState(s, oneState(ctx));
        insertNode(s, u2i(tmp));
        setFreq(oneState(ctx), (freq(oneState(ctx)) + 11) >> 3);
      } else {
        // Halves when the total exceeds 16 per remaining state.
        refresh(ctx, tmp, summFreq(ctx) > 16 * i ? 1 : 0);
      }
    }
    return ctx;
  }

  /** Undoes the unfinished update up to c1 and frees memory by the restoration method. */
  private void restoreModel(int c1) {
    // The text area is discarded.
    text = alignOffset;
    int c = maxContext;
    // Contexts from maxContext up to c1 got a new state that is undone here.
    for (; c != c1; c = suffix(c)) {
      mem[c] = (byte) (numStats(c) - 1);
      if (numStats(c) == 0) {
        int s = stats(c);
        setFlags(c, (flags(c) & 0x10) + hiBit(u8(s), 0x08));
        copyState(s, oneState(c));
        specialFreeUnit(s);
        setFreq(oneState(c), (freq(oneState(c)) + 11) >> 3);
      } else {
        refresh(c, (numStats(c) + 3) >> 1, 0);
      }
    }
    // Contexts from c1 to minContext get their frequencies eased.
    for (; c != minContext; c = suffix(c)) {
      if (numStats(c) == 0) {
        int s = oneState(c);
        setFreq(s, freq(s) - (freq(s) >> 1));
      } else {
        setSummFreq(c, summFreq(c) + 4);
        if (summFreq(c) > 128 + 4 * numStats(c)) {
          refresh(c, (numStats(c) + 2) >> 1, 1);
        }
      }
    }
    // Restarts under method 0 or when less than half is used; otherwise cuts off from the root
    // until at most 3/4 is used, 12 MB of 16 MB.
    if (restoreMethod == 0 || getUsedMemory() < (size >> 1)) {
      restartModel();
    } else {
      while (suffix(maxContext) != 0) {
        maxContext = suffix(maxContext);
      }
      do {
        cutOff(maxContext, 0);
        expandTextArea();
      } while (getUsedMemory() > 3L * (size >> 2));
      // Forces gluing at the next rare allocation.
      glueCount = 0;
      orderFall = maxOrder;
    }
  }

  /** Makes the contexts that follow the found state, or returns 0 when memory runs out. */
  private int createSuccessors(boolean skip, int s1, int c) {
    // upBranch is the text position the new contexts hang from; its byte becomes their one symbol.
    int upBranch = successor(foundState);
    int symbol = u8(foundState);
    int[] ps = new int[MAX_ORDER + 1];
    int numPs = 0;
    if (!skip) {
      ps[numPs++] = foundState;
    }
    // Walks suffixes collecting states whose successor is still upBranch, bumping their frequency;
    // the first state with another successor gives the context to build on.
    while (suffix(c) != 0) {
      int s;
      c = suffix(c);
      // s1 is the state updateModel already found in the first suffix; it is used without another
      // bump.
      if (s1 != 0) {
        s = s1;
        s1 = 0;
      } else if (numStats(c) != 0) {
        for (s = stats(c); u8(s) != symbol; s += 6) {
          // to the state of the symbol
        }
        if (freq(s) < MAX_FREQ - 9) {
          setFreq(s, freq(s) + 1);
          setSummFreq(c, summFreq(c) + 1);
        }
      } else {
        s = oneState(c);
        if (numStats(suffix(c)) == 0 && freq(s) < 24) {
          setFreq(s, freq(s) + 1);
        }
      }
      if (successor(s) != upBranch) {
        c = successor(s);
        break;
      }
      ps[numPs++] = s;
    }
    if (numPs == 0) {
      return c;
    }

    int upSymbol = u8(upBranch);
    int flags = hiBit(symbol, 0x10) + hiBit(upSymbol, 0x08);
    int upFreq;
    // The new symbol's frequency comes from its share in c: with cf = 3 and s0 = 10, 2cf <= s0 and
    // 5cf > s0 give 2; with cf = 20 and s0 = 10 it is 1 + 37 / 10 = 4.
    if (numStats(c) == 0) {
      upFreq = freq(oneState(c));
    } else {
      int s;
      for (s = stats(c); u8(s) != upSymbol; s += 6) {
        // to the state of the symbol
      }
      int cf = freq(s) - 1;
      int s0 = summFreq(c) - numStats(c) - cf;
      upFreq = 1 + (2 * cf <= s0 ? (5 * cf > s0 ? 1 : 0) : (cf + 2 * s0 - 3) / s0);
    }
    // New one-state contexts are made from the shortest up, each pointing at the next text byte; a
    // failed allocation returns 0.
    do {
      int c1;
      if (hiUnit != loUnit) {
        c1 = hiUnit -= UNIT_SIZE;
      } else if (freeList[0] != 0) {
        c1 = removeNode(0);
      } else {
        c1 = allocUnitsRare(0);
        if (c1 == 0) {
          return 0;
        }
      }
      mem[c1] = 0;
      setFlags(c1, flags);
      mem[c1 + 2] = (byte) upSymbol;
      setFreq(c1 + 2, upFreq);
      setSuccessor(c1 + 2, upBranch + 1);
      put32(c1 + 8, c);
      setSuccessor(ps[--numPs], c1);
      c = c1;
    } while (numPs != 0);
    return c;
  }

  /** Follows a context that has no successor yet to a shorter one that has. */
  private int reduceOrder(int s1, int c) {
    int s;
    int c1 = c;
    // Symbols with no successor are pointed at the current text position.
    int upBranch = text;
    int symbol = u8(foundState);
    setSuccessor(foundState, upBranch);
    orderFall++;
    for (;;) {
      if (s1 != 0) {
        c = suffix(c);
        s = s1;
        s1 = 0;
      } else {
        // Reaching the root returns it.
        if (suffix(c) == 0) {
          return c;
        }
        c = suffix(c);
        if (numStats(c) != 0) {
          for (s = stats(c); u8(s) != symbol; s += 6) {
            // to the state of the symbol
          }
          if (freq(s) < MAX_FREQ - 9) {
            setFreq(s, freq(s) + 2);
            setSummFreq(c, summFreq(c) + 2);
          }
        } else {
          s = oneState(c);
          if (freq(s) < 32) {
            setFreq(s, freq(s) + 1);
          }
        }
      }
      // The walk stops at the first state that already has a successor.
      if (successor(s) != 0) {
        break;
      }
      setSuccessor(s, upBranch);
      orderFall++;
    }
    // A successor into the text becomes real contexts, with foundState switched for
    // createSuccessors and restored after.
    if (successor(s) <= upBranch) {
      int found = foundState;
      foundState = s;
      setSuccessor(s, createSuccessors(false, 0, c));
      foundState = found;
    }
    // One order below the longest context started from, the found state takes that successor and
    // the text steps back one byte.
    if (orderFall == 1 && c1 == maxContext) {
      setSuccessor(foundState, successor(s));
      text--;
    }
    return successor(s);
  }

  private void updateModel() {
    int fSymbol = u8(foundState);
    int fFreq = freq(foundState);
    int fSuccessor = successor(foundState);
    int s = 0;
    // The symbol's state in the suffix of minContext is bumped when its frequency is low, and
    // moved ahead of its neighbour when at least as large.
    if (fFreq < MAX_FREQ / 4 && suffix(minContext) != 0) {
      int c = suffix(minContext);
      if (numStats(c) == 0) {
        s = oneState(c);
        if (freq(s) < 32) {
          setFreq(s, freq(s) + 1);
        }
      } else {
        s = stats(c);
        if (u8(s) != fSymbol) {
          do {
            s += 6;
          } while (u8(s) != fSymbol);
          if (freq(s) >= freq(s - 6)) {
            swapStates(s, s - 6);
            s -= 6;
          }
        }
        if (freq(s) < MAX_FREQ - 9) {
          setFreq(s, freq(s) + 2);
          setSummFreq(c, summFreq(c) + 2);
        }
      }
    }

    int c = maxContext;
    // At full order with a successor, only the missing contexts are made, skipping foundState.
    if (orderFall == 0 && fSuccessor != 0) {
      int cs = createSuccessors(true, s, minContext);
      setSuccessor(foundState, cs);
      if (cs == 0) {
        restoreModel(c);
      } else {
        maxContext = cs;
      }
      return;
    }

    // Text reaching the units area means memory is full.
    mem[text++] = (byte) fSymbol;
    int successor = text;
    if (text >= unitsStart) {
      restoreModel(c);
      return;
    }
    // No successor yet leads to reduceOrder; one into the text leads to createSuccessors.
    if (fSuccessor == 0 || fSuccessor < unitsStart) {
      fSuccessor = fSuccessor == 0 ? reduceOrder(s, minContext) : createSuccessors(false, s, minContext);
      if (fSuccessor == 0) {
        restoreModel(c);
        return;
      }
    }
    // Back at full order, new states point at fSuccessor, and the text steps back unless the two
    // contexts are one.
    if (--orderFall == 0) {
      successor = fSuccessor;
      text -= maxContext != minContext ? 1 : 0;
    }

    int ns = numStats(minContext);
    int s0 = summFreq(minContext) - ns - fFreq;
    int flag = hiBit(fSymbol, 0x08);
    // Each context from maxContext down to, not including, minContext gets a state for the symbol.
    for (; c != minContext; c = suffix(c)) {
      int ns1 = numStats(c);
      if (ns1 != 0) {
        // An even number of states fills its units exactly, so one more needs a unit; when the
        // bigger size is still the same class nothing moves.
        if ((ns1 & 1) != 0) {
          // The states grow by one unit.
          int oldNU = (ns1 + 1) >> 1;
          int i = u2i(oldNU);
          if (i != u2i(oldNU + 1)) {
            int ptr = allocUnits(i + 1);
            if (ptr == 0) {
              restoreModel(c);
              return;
            }
            int oldPtr = stats(c);
            System.arraycopy(mem, oldPtr, mem, ptr, oldNU * UNIT_SIZE);
            insertNode(oldPtr, i);
            put32(c + 4, ptr);
          }
        }
        setSummFreq(c, summFreq(c) + (3 * ns1 + 1 < ns ? 1 : 0));
      } else {
        // A one-state context moves its state into a fresh unit; the frequency doubles below 30
        // and otherwise becomes 120.
        int s2 = allocUnits(0);
        if (s2 == 0) {
          restoreModel(c);
          return;
        }
        copyState(oneState(c), s2);
        put32(c + 4, s2);
        setFreq(s2, freq(s2) < MAX_FREQ / 4 - 1 ? freq(s2) << 1 : MAX_FREQ - 4);
        setSummFreq(c, freq(s2) + initEsc + (ns > 2 ? 1 : 0));
      }
      // The new state's frequency follows fFreq's share: fFreq 2, total 10 and s0 20 give cf 64
      // against sf 30, so frequency 2 and the total grows by 4.
      int cf = 2 * fFreq * (summFreq(c) + 6);
      int sf = s0 + summFreq(c);
      if (cf < 6 * sf) {
        cf = 1 + (cf > sf ? 1 : 0) + (cf >= 4 * sf ? 1 : 0);
        setSummFreq(c, summFreq(c) + 4);
      } else {
        cf = 4 + (cf > 9 * sf ? 1 : 0) + (cf > 12 * sf ? 1 : 0) + (cf > 15 * sf ? 1 : 0);
        setSummFreq(c, summFreq(c) + cf);
      }
      int s2 = stats(c) + (ns1 + 1) * 6;
      setSuccessor(s2, successor);
      mem[s2] = (byte) fSymbol;
      setFreq(s2, cf);
      setFlags(c, flags(c) | flag);
      mem[c] = (byte) (ns1 + 1);
    }
    maxContext = minContext = fSuccessor;
  }

  private void nextContext() {
    int c = successor(foundState);
    // At full order with a real context as successor, no update is needed.
    if (orderFall == 0 && c >= unitsStart) {
      minContext = maxContext = c;
    } else {
      updateModel();
      minContext = maxContext;
    }
  }

  private void rescale() {
    int mc = minContext;
    int stats = stats(mc);
    int s = foundState;
    // The found state moves to the front.
    if (s != stats) {
      System.arraycopy(mem, s, swap, 0, 6);
      System.arraycopy(mem, stats, mem, stats + 6, s - stats);
      System.arraycopy(swap, 0, mem, stats, 6);
      s = stats;
    }
    int escFreq = summFreq(mc) - freq(s);
    // With adder 1 a frequency of 1 stays 1; with 0 it becomes 0 and the state is dropped below.
    int adder = orderFall != 0 ? 1 : 0;
    setFreq(s, (freq(s) + 4 + adder) >> 1);
    int sumFreq = freq(s);
    int i = numStats(mc);
    do {
      s += 6;
      escFreq -= freq(s);
      setFreq(s, (freq(s) + adder) >> 1);
      sumFreq += freq(s);
      if (freq(s) > freq(s - 6)) {
        // Insertion sort by frequency.
        int s1 = s;
        System.arraycopy(mem, s1, swap, 0, 6);
        int f = swap[1] & 0xFF;
        do {
          copyState(s1 - 6, s1);
          s1 -= 6;
        } while (s1 != stats && f > freq(s1 - 6));
        System.arraycopy(swap, 0, mem, s1, 6);
      }
    } while (--i != 0);

    // Sorted descending, states halved to 0 are at the end; each adds 1 to the escape share.
    if (freq(s) == 0) {
      int numStats = numStats(mc);
      i = 0;
      do {
        i++;
        s -= 6;
      } while (freq(s) == 0);
      escFreq += i;
      mem[mc] = (byte) (numStats - i);
      // With one state left the context goes to one-state form with frequency min((2f + esc - 1) /
      // esc, 41) and the states block is freed.
      if (numStats(mc) == 0) {
        System.arraycopy(mem, stats, swap, 0, 6);
        int f = Math.min((2 * (swap[1] & 0xFF) + escFreq - 1) / escFreq, MAX_FREQ / 3);
        insertNode(stats, u2i((numStats + 2) >> 1));
        setFlags(mc, (flags(mc) & 0x10) + hiBit(swap[0] & 0xFF, 0x08));
        foundState = oneState(mc);
        System.arraycopy(swap, 0, mem, foundState, 6);
        setFreq(foundState, f);
        return;
      }
      int n0 = (numStats + 2) >> 1;
      int n1 = (numStats(mc) + 2) >> 1;
      if (n0 != n1) {
        put32(mc + 4, shrinkUnits(stats, n0, n1));
      }
      s = stats(mc);
      int flags = (flags(mc) & ~0x08) | hiBit(u8(s), 0x08);
      i = numStats(mc);
      do {
        s += 6;
        flags |= hiBit(u8(s), 0x08);
      } while (--i != 0);
      setFlags(mc, flags);
    }
    // Half the escape share, rounded up, is kept in the total.
    setSummFreq(mc, sumFreq + escFreq - (escFreq >> 1));
    setFlags(mc, flags(mc) | 0x04);
    foundState = stats(mc);
  }

  // Decoding.

  private int readByte() {
    int b = in.readBits(8);
    if (b < 0) {
      throw new DecoderException(130, "The compressed data ended prematurely.");
    }
    return b;
  }

  private long threshold(long total) {
    // Must run before rangeDecode, which scales by the divided range.
    range /= total;
    return code / range;
  }

  /**
   * Narrows the interval to [start, start + size) in units of range, then shifts in bytes until
   * range is at least BOT.
   */
  private void rangeDecode(long start, long size) {
    start *= range;
    low = (low + start) & MASK32;
    code = (code - start) & MASK32;
    range = (range * size) & MASK32;
    for (;;) {
      if ((low ^ ((low + range) & MASK32)) >= TOP) {
        if (range >= BOT) {
          break;
        }
        // When the top bytes differ but range is small, range is cut so low + range does not carry
        // into the top byte.
        range = -low & (BOT - 1);
      }
      code = ((code << 8) | readByte()) & MASK32;
      range = (range << 8) & MASK32;
      low = (low << 8) & MASK32;
    }
  }

  private int makeEscFreq(int numMasked) {
    int mc = minContext;
    int ns = numStats(mc);
    // A context of 256 states escapes with frequency 1 through the dummy SEE context.
    if (ns == 0xFF) {
      escFreq = 1;
      return DUMMY_SEE;
    }
    // Row from the state count; columns add 1 for a large total, 2 when this context has under
    // half the states of its suffix, and the flags 0x04, 0x08 and 0x10.
    int see = (ns2Indx[ns + 2] - 3) * 32
        + (summFreq(mc) > 11 * (ns + 1) ? 1 : 0)
        + (2 * ns < numStats(suffix(mc)) + numMasked ? 2 : 0)
        + flags(mc);
    // The estimate is taken out of the sum: sum 96 with shift 3 gives 12 and leaves 84; escFreq is
    // at least 1.
    int r = seeSumm[see] >> seeShift[see];
    seeSumm[see] -= r;
    escFreq = r + (r == 0 ? 1 : 0);
    return see;
  }

  private int decodeSymbol() {
    int mc = minContext;
    if (numStats(mc) != 0) {
      int s = stats(mc);
      long count = threshold(summFreq(mc));
      int hiCnt = freq(s);
      // Being the most probable state, the first is tested directly; prevSuccess is 1 when it
      // holds half the total (30 of 50).
      if (count < hiCnt) {
        rangeDecode(0, hiCnt);
        foundState = s;
        prevSuccess = 2 * hiCnt >= summFreq(mc) ? 1 : 0;
        runLength += prevSuccess;
        setSummFreq(mc, summFreq(mc) + 4);
        setFreq(s, hiCnt + 4);
        return finishUpdate(true);
      }
      prevSuccess = 0;
      int i = numStats(mc);
      // Later states are found by cumulative frequency; a state that grows past its neighbour
      // swaps forward.
      do {
        s += 6;
        if ((hiCnt += freq(s)) > count) {
          rangeDecode(hiCnt - freq(s), freq(s));
          foundState = s;
          setFreq(s, freq(s) + 4);
          setSummFreq(mc, summFreq(mc) + 4);
          if (freq(s) > freq(s - 6)) {
            swapStates(s, s - 6);
            foundState = s - 6;
            return finishUpdate(true);
          }
          return finishUpdate(false);
        }
      } while (--i != 0);
      if (count >= summFreq(mc)) {
        return -2;
      }
      // Escape: every symbol of this context is masked for the suffix search.
      rangeDecode(hiCnt, summFreq(mc) - hiCnt);
      Arrays.fill(charMask, -1);
      charMask[u8(s)] = 0;
      i = numStats(mc);
      do {
        s -= 6;
        charMask[u8(s)] = 0;
      } while (--i != 0);
    } else {
      int suffixStats = numStats(suffix(mc));
      // runLength -7 adds 0x20; prevSuccess and the flags give the rest of the column.
      int probIndex = ns2Indx[freq(oneState(mc)) - 1] * 64 + ns2BSIndx[suffixStats] + prevSuccess
          + flags(mc) + ((runLength >> 26) & 0x20);
      int prob = binSumm[probIndex];
      range >>>= 14;
      if (code / range < prob) {
        rangeDecode(0, prob);
        // Adapts by 128 minus the mean: 8192 has mean 64 and becomes 8256.
        binSumm[probIndex] = prob + (1 << PERIOD_BITS) - getMean(prob);
        foundState = oneState(mc);
        setFreq(foundState, freq(foundState) + (freq(foundState) < 196 ? 1 : 0));
        prevSuccess = 1;
        runLength++;
        return finishUpdate(false);
      }
      rangeDecode(prob, BIN_SCALE - prob);
      // On escape, 8192 becomes 8128 and initEsc takes entry 8128 >> 10 = 7.
      prob -= getMean(prob);
      binSumm[probIndex] = prob;
      initEsc = EXP_ESCAPE[prob >> 10];
      Arrays.fill(charMask, -1);
      charMask[u8(oneState(mc))] = 0;
      prevSuccess = 0;
    }
    int[] ps = maskedStates;
    for (;;) {
      // Climbs suffixes until one has more states than are masked; passing the root returns the
      // end mark.
      int numMasked = numStats(minContext);
      do {
        orderFall++;
        if (suffix(minContext) == 0) {
          return -1;
        }
        minContext = suffix(minContext);
      } while (numStats(minContext) == numMasked);
      int hiCnt = 0;
      int s = stats(minContext);
      int i = 0;
      int num = numStats(minContext) - numMasked;
      // i advances only on unmasked states, since their mask is -1, so ps gets exactly the
      // candidates.
      do {
        int k = charMask[u8(s)];
        hiCnt += freq(s) & k;
        ps[i] = s;
        s += 6;
        i -= k;
      } while (i != num);

      int see = makeEscFreq(numMasked);
      long freqSum = escFreq + hiCnt;
      long count = threshold(freqSum);
      if (count < hiCnt) {
        int k = 0;
        hiCnt = freq(ps[0]);
        while (hiCnt <= count) {
          hiCnt += freq(ps[++k]);
        }
        s = ps[k];
        rangeDecode(hiCnt - freq(s), freq(s));
        // The SEE context doubles its sum and sets count to 3 << shift when the count runs out;
        // shift 3 gives count 24 and shift 4.
        if (seeShift[see] < PERIOD_BITS && --seeCount[see] == 0) {
          seeSumm[see] = (seeSumm[see] << 1) & 0xFFFF;
          seeCount[see] = 3 << seeShift[see]++;
        }
        foundState = s;
        int symbol = u8(s);
        setSummFreq(minContext, summFreq(minContext) + 4);
        setFreq(s, freq(s) + 4);
        if (freq(s) > MAX_FREQ) {
          rescale();
        }
        // After an escape the run restarts and the model always updates, since orderFall is above
        // 0.
        runLength = initRL;
        updateModel();
        minContext = maxContext;
        return symbol;
      }
      if (count >= freqSum) {
        return -2;
      }
      // Another escape adds the total to the SEE sum and masks every candidate before the next
      // suffix.
      rangeDecode(hiCnt, freqSum - hiCnt);
      seeSumm[see] = (int) ((seeSumm[see] + freqSum) & 0xFFFF);
      do {
        charMask[u8(ps[--i])] = 0;
      } while (i != 0);
    }
  }

  /** Rescales when the found state's frequency passed the limit, then moves to the next context. */
  private int finishUpdate(boolean mayRescale) {
    // Only the paths where the state grew past a neighbour pass mayRescale.
    if (mayRescale && freq(foundState) > MAX_FREQ) {
      rescale();
    }
    int symbol = u8(foundState);
    nextContext();
    return symbol;
  }

  private static int getMean(int prob) {
    // Rounded division by 2^7: 8192 gives 64.
    return (prob + (1 << (PERIOD_BITS - 2))) >> PERIOD_BITS;
  }
}
