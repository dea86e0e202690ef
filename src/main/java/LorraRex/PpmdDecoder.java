package LorraRex;

/**
 * Decodes PPMd data as a state machine: 0 reads the header, 1 decodes, 14 flushes after finish,
 * and 7 is done.
 */
class PpmdDecoder extends CompressionDecoder
{
  private PpmdModel model;
  private long memorySize = 0;


  public PpmdDecoder(long memSize)
  {
    memorySize = memSize;
  }

  @Override
  protected boolean decode()
  {
    try
    {

      int header;

      switch (this.state)
      {
        case 0:
          // Read up to 16 bits.
          {
            if ((header = input.readBits(16)) == -1)
            {
              throw new DecoderException(130, "Out of input.");
            }

            // Low 4 bits hold the model order, the next 8 bits the memory size in megabytes and
            // the top 4 bits the restoration method.
            int maxOrder = (header & 0x0f) + 1;
            // Both fields are stored minus one: 0x0f in the low bits means order 16, and 0xff in
            // the next bits means 256.
            int memKb = ((header >> 4) & 0xff) + 1;

            if (maxOrder < 2 || maxOrder > 16)
            {
              throw new DecoderException(101, "Bad model order.");
            }

            if (memKb < 1 || memKb > 256)
            {
              throw new DecoderException(101, "Bad allocation size.");
            }

            model = new PpmdModel(maxOrder, memKb);
            // Two units are held back from the caller's memory limit.
            boolean ok = this.model.allocate(memorySize - 2);

            if (!ok)
            {
              throw new DecoderException(153, "Memory allocation for PPMd failed.");
            }
            model.restart(header >> 12);

            this.state = 1;
          }

        // State 0 falls through here on purpose so decoding starts in the same call.
        case 1:
          return loop();

        case 7:
          return false;

        case 14:
          model.decode(input, output);
          this.state = 7;
          return true;

        default:
          throw new DecoderException(199, "End of case statement.");
      }

    }
    catch (DecoderException e)
    {
      // Code 130 means out of input, so it returns false to wait for more data instead of failing.
      if (e.getCode() == 130)
      {
        return false;
      }
      throw e;
    }
    catch (Exception e)
    {
      throw new DecoderException(101, "Error decoding compressed data.");
    }
  }


  private boolean loop()
  {
    // Only result 1 ends the stream; 0 and 2 keep the current state and ask for another call.
    switch (this.model.decode(input, output))
    {
      case 0:
        return false;

      case 1:
        this.state = 7;
        return true;

      case 2:
        return false;
    }

    return false;
  }

  @Override
  public void finish()
  {
    // After finish the next decode flushes the rest and moves to the done state; before the
    // header, or once done, the state stays.
    if (this.state == 1)
    {
      this.state = 14;
    }
  }

  @Override
  protected boolean isDone()
  {
    return this.state == 7;
  }

}
