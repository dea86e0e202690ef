package LorraRex;

/**
 * The parameters of the Argon2 string-to-key (RFC 9580 §3.7.1.4): passes, parallelism and the
 * memory size as an exponent of two (KiB).
 */
public class Argon2Params {
  public int iterations;
  public int parallelism;
  public int memorySizeExp;

  public Argon2Params() {
    reset();
  }

  /** The values RFC 9580 recommends: 1 pass, 4 lanes, 2 GiB. */
  public void reset() {
    iterations = 1;
    parallelism = 4;
    // The exponent 21 means 2^21 KiB, that is 2 GiB of memory.
    memorySizeExp = 21;
  }
}
