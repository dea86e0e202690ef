package LorraRex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Context class delegating all methods to the context of its owner.
 */
public
class DelegatingContext extends BaseContext {
  /**
   * The context is fetched from the owner again on every call, so if the owner switches contexts,
   * later calls follow the new one.
   */
  private ContextHolder owner = null;
  String placeholder = "_";

  /**
   * Create a new delegating context.
   *
   * @param owner The holder of the context to delegate to.
   */
  public DelegatingContext( ContextHolder owner ) {
    // The owner is not checked here; a null owner only fails later, when a method is called.
    this.owner = owner;
  }

  /**
   * Set a named value to a string.
   *
   * @param key Key for value to set.
   * @param value Value to set.
   */
  @Override
  public void putValue( String key, String value ) {
    // Writes go to the owner's context, so they are visible to anyone else holding that context.
    owner.peekContext().putValue( key, value );
  }

  /**
   * Set a parent context.
   *
   * @param context Parent context to set.
   */
  @Override
  public void setParent( BaseContext context ) {
    // Changes the parent of the owner's context, not of this wrapper.
    owner.peekContext().setParent( context );
  }

  /**
   * Set an attribute for this context.
   *
   * @param attributeName Name of attribute to set.
   * @param attributeValue Value of attribute to set.
   */
  @Override
  public void setAttribute( String attributeName, String attributeValue ) throws ProcessingException {
    owner.peekContext().setAttribute( attributeName, attributeValue );
  }

  /**
   * Open a child context.
   *
   * @param path Path for child context.
   */
  @Override
  public void enter( String path ) throws ProcessingException {
    // The change in position is made in the owner's context, so each enter should be paired with
    // exit on the same owner.
    owner.peekContext().enter( path );
  }

  /**
   * Exit the current child context.
   */
  @Override
  public void exit() {
    // Leaves the child context most recently entered on the owner's context, even if it was
    // entered through another path.
    owner.peekContext().exit();
  }

  /**
   * Get a child context.
   *
   * @param path Path to lookup context.
   * @return Instance of child context.
   */
  @Override
  public BaseContext getChild( String path, boolean nullOK ) throws ProcessingException {
	  // The nullOK flag is passed through unchanged; whether a missing path throws or returns null
	  // is decided by the owner's context.
	  return owner.peekContext().getChild(path,  nullOK);
  }

  /**
   * Add a child to a context.
   *
   * @param context Context to add.
   */
  @Override
  public void addChild( BaseContext context, boolean addOnly ) throws ProcessingException {
    owner.peekContext().addChild( context, addOnly );
  }

  /**
   * Get the value for a named parameter.
   *
   * @param name Name of parameter to get.
   * @return Value.
   */
  @Override
  public String getString( String name, boolean nullOK) throws  ProcessingException {
	  return owner.peekContext().getString(name,  nullOK);
  }

  /**
   * Get value at index for a named parameter.
   *
   * @param name Name of parameter.
   * @param index Index of value to get.
   * @return Value at index.
   */
  @Override
  public String getStringAt( String name, boolean nullOk, int index ) throws ProcessingException {
	  return owner.peekContext().getStringAt( name, nullOk, index );
  }

  /**
   * Get number of values for a named parameter.
   *
   * @param name Name of parameter.
   * @return Number of values.
   */
  @Override
  public int getCount( String name, boolean nullOk) throws ProcessingException {
	  return owner.peekContext().getCount(name, nullOk);
  }

  /**
   * Get all values for a named parameter.
   *
   * @param key Name of parameter.
   * @return All values.
   */
  @Override
  public Vector getList( String key, boolean nullOk ){
	  return owner.peekContext().getList(key, nullOk);
  }

  /**
   * Get value by key.
   *
   * @param key Key to get.
   * @return Value.
   */
  @Override
  public String getText( String key, boolean nullOk ){
	  return owner.peekContext().getText(key, nullOk);
  }

  /**
   * Get all known names.
   *
   * @return List of names.
   */
  @Override
  public ArrayList getNames() {
	  return owner.peekContext().getNames();
  }

  /**
   * Look up a value by search key.
   *
   * @param searchKey Search key.
   * @return Result for searchKey.
   */
  @Override
  public String lookup( String searchKey ) {
	  return owner.peekContext().lookup( searchKey );
  }

  /**
   * Get all values for this context.
   *
   * @return All values.
   */
  @Override
  public HashMap getMap() {
	  // Returns whatever map the owner's context exposes; this wrapper makes no copy.
	  return owner.peekContext().getMap();
  }

  /**
   * List the children of this context.
   *
   * @param path List children for given path.
   * @return List.
   */
  @Override
  public Vector listChildren( String path, boolean nullOK) {
	  return owner.peekContext().listChildren(path,  nullOK);
  }

  /**
   * Sets a named parameter to the passed text.
   *
   * @param key Key for parameter to set.
   * @param text Value of parameter to set.
   */
  @Override
  public void setText( String key, String text ) throws ProcessingException {
    owner.peekContext().setText( key, text );
  }

  /**
   * Checks whether a given path has the given value.
   *
   * @param path Path to check.
   * @param value Value to check.
   * @return <i>true</i> if found, <i>false</i> otherwise.
   */
  @Override
  public boolean hasValue(final String path, String value ) {
	  return owner.peekContext().hasValue(path, value);
  }

  /**
   * Sets a named parameter to the passed value.
   *
   * @param key Key for parameter to set.
   * @param value Value of parameter to set.
   */
  @Override
  public void setValue( String key, String value ) throws ProcessingException {
    owner.peekContext().setValue( key, value );
  }

  /**
   * Adds a value to a named parameter.
   *
   * @param key Key for parameter.
   * @param value Value to add.
   */
  @Override
  public void addValue( String key, String value ) {
    owner.peekContext().addValue( key, value );
  }

  /**
   * Sets a named parameter to the passed values.
   *
   * @param key Key for parameter to set.
   * @param values Values of parameter to set.
   */
  @Override
  public void setValues( String key, Vector values ) {
    owner.peekContext().setValues( key, values );
  }
}
