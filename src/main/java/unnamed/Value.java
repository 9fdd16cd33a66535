/*
 * Represents one script value: a type code in flags, a number or boolean in intValue, and a
 * string, Node, array table or byte array in objectValue. The engine builds Values through the
 * constructors and factories, converts them with toString, toInt and toBoolean, and combines them
 * in binaryOp, compareOp and looselyEquals, which all rely on those conversions. Integer.MAX_VALUE
 * - 2 serves as NaN throughout: toInt produces it for unparsable text, arithmetic passes it on,
 * and comparisons treat it as unequal. invokeMethod dispatches the built-in string, array and
 * collection methods and hands anything else to the Node.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Value {
    /**
     * The low seven bits hold the type code and the top bit marks the value read-only, so type
     * codes must stay below 128.
     */
    private byte flags;
    public int intValue;
    public Object objectValue;
    /**
     * Replaces the type while keeping the read-only bit.
     */
    public final void setType( byte type ){
        this.flags = (byte)(this.flags & 0x80 | type);
    }
    public final byte getType(){
        return (byte)(this.flags & 0x7f);
    }
    public final boolean isReadOnly(){
        return (this.flags & 0x80) != 0;
    }
    public final void setReadOnly( boolean readOnly ){
        // Only the bit changes; setString, assign and binaryOp write to the value without looking
        // at it.
        this.flags = readOnly ? (byte)(this.flags | 0x80) : (byte) (this.flags & 0x7f);
    }
    /**
     * Takes part in equals and hashCode alongside the other fields.
     */
    public Value link;
    /**
     * These are shared instances returned by compareOp and fromString, so assigning into one would
     * change it for every holder.
     */
    public static final Value TRUE;
    public static final Value FALSE;
    public static final Value UNDEFINED;
    static{
        TRUE = new Value( true );
        FALSE = new Value( false );
        UNDEFINED = new Value();
    }
    /**
     * Strict equality on the raw fields: the read-only bit counts, and two booleans stored as -1
     * and 1 differ. Script equality is handled by looselyEquals.
     */
    public final boolean equals( Object other ){
        if (this == other) {
            return true;
        } else if (null == other) {
            return false;
        } else if (other.getClass() != this.getClass()) {
            return false;
        } else {
            final Value otherValue = (Value) other;
            return otherValue.flags == this.flags &&
                    otherValue.intValue == this.intValue &&
                    objectsEqual( otherValue.objectValue, this.objectValue ) &&
                    objectsEqual( otherValue.link, this.link );
        }
    }
    /**
     * Built from the same four fields as equals, so equal values hash alike.
     */
    public final int hashCode() {
        int hash = 15;
        hash = (hash * 31) + this.flags;
        hash = (hash * 31) + this.intValue;
        hash = (hash * 31) + (null == this.objectValue? 0 : this.objectValue.hashCode());
        hash = (hash * 31) + (null == this.link? 0 : this.link.hashCode());
        return hash;
    }
    private static boolean objectsEqual(Object one, Object two) {
        if (one == null) {
            if (two == null) {
                return true;
            }
            return false;
        } else {
            return one.equals(two);
        }
    }
    /**
     * Codes with no case, such as UndefinedType, give undefined; a node reports its own type name.
     */
    public final String getTypeName(){
        switch( getType() ){
            case StringType:
                return "string";
            case BooleanType:
                return "boolean";
            case NumberType:
                return "number";
            case ArrayType:
                return "array";
            case NodeType:
               return ((Node)this.objectValue).getTypeName();
            case ByteArrayType:
                return "byteArray";
            default:
                return "undefined";
        }
    }
    public Value(){
        this.objectValue = null;
        this.flags = 0;
    }
    /**
     * true is stored as -1 and false as 0; readers test intValue against zero.
     */
    public Value( boolean b ) {
        this.intValue = b ? -1 : 0;
        this.flags = BooleanType;
    }
    public Value( Value value ){
        this.assign( value );
    }
    public Value( Node node ){
        this.objectValue = node;
        this.flags = NodeType;
    }
    /**
     * A null string gives an undefined value, not an empty string.
     */
    public Value( String s ){
        this.setString( s );
    }
    public Value( int i ){
        this.intValue = i;
        this.flags = NumberType;
    }
    /**
     * Type codes kept in the low bits of flags.
     */
    public static final byte UndefinedType = 0;
    public static final byte StringType = 2;
    public static final byte NumberType = 3;
    public static final byte BooleanType = 4;
    public static final byte ArrayType = 7;
    public static final byte NodeType = 8;
    public static final byte ByteArrayType = 9;

    // operator codes handled by binaryOp
    private static final int BITAND = 61;
    private static final int BITOR = 62;
    private static final int LEFTSHIFT = 63;
    private static final int RIGHTSHIFT = 64;
    private static final int USRIGHTSHIFT = 65;
    private static final int ASSIGN_ADD = 68;
    private static final int ASSIGN_SUB = 69;
    private static final int ASSIGN_MUL = 70;
    private static final int ASSIGN_DIV = 71;
    private static final int ASSIGN_MOD = 72;
    private static final int ASSIGN_BITAND = 73;
    private static final int ASSIGN_BITOR = 74;
    private static final int BITXOR = 75;
    private static final int ASSIGN_BITXOR = 76;
    private static final int ASSIGN_LSH = 77;
    private static final int ASSIGN_RSH = 78;
    private static final int ASSIGN_RUSH = 79;
    private static final int PLUS = 81;
    private static final int MINUS = 82;
    private static final int DIV = 83;
    private static final int MOD = 84;
    private static final int MUL = 85;

    /**
     * Elements live in a Hashtable keyed by Integer for numeric indexes and by the key object
     * otherwise, and intValue holds the length. initialSize only sets the length, so indexes below
     * it read back as null until they are set.
     */
    public static Value newArray( int initialSize ){
        final Value array = new Value();
        array.objectValue = new Hashtable();
        array.setType( ArrayType );
        array.intValue = initialSize;
        return array;
    }
    /**
     * The stored Value is kept by reference, not copied. A numeric index at or past the length
     * extends the length to index plus one: setting index 5 in an empty array makes the length 6,
     * with indexes 0 to 4 unset. Negative and non-numeric indexes leave the length as it is.
     */
    public final void setElement( Value index, Value value ){
        if( getType() == ArrayType ){
            if( index.getType() == NumberType ){
                final int i = index.intValue;
                ((Hashtable)this.objectValue).put( new Integer( i ), value );
                if( i >= this.intValue )
                    this.intValue = i + 1;
            }
            else
                ((Hashtable) this.objectValue).put( index.objectValue, value );
        }
        else
            throw new ScriptException( new ErrorInfo("Error: variable is not an array","",3) );
    }
    /**
     * Numeric and string keys are different slots: a[1] uses the Integer 1 and a["1"] the String
     * "1". An unset slot returns null, while a key Value with no object returns a fresh undefined
     * Value.
     */
    public final Value getElement( Value index ){
        if( getType() == ArrayType )
            if( index.getType() == NumberType )
                return (Value)((Hashtable)this.objectValue).get( new Integer( index.toInt() ) );
            else {
                if (index.objectValue == null)
                    return new Value();
                return (Value) ((Hashtable) this.objectValue).get(index.objectValue);
            }
        else
            throw new ScriptException( new ErrorInfo("Error: variable is not an array","",3) );
    }
    public final void setString( String s ){
        this.objectValue = s;

        if( this.objectValue != null )
            setType( StringType );
        else
            setType( UndefinedType );
    }
    /**
     * objectValue is cleared so a value that held a string or node no longer refers to it.
     */
    private void setInt( int i ){
        this.intValue = i;
        this.objectValue = null;
        setType( NumberType );
    }
    /**
     * Copies the type, the object reference and the integer, but keeps this value's read-only bit
     * and link; the object is shared, not cloned. A null source makes this undefined and leaves
     * intValue as it was.
     */
    public final void assign( Value other ){
        if( other != null ){
            setType( other.getType() );
            this.objectValue = other.objectValue;
            this.intValue = other.intValue;
        } else {
            setType(UndefinedType);
            this.objectValue = null;
        }
    }
    /**
     * An undefined value, or any other type whose object is null, gives null rather than the text
     * undefined; the NaN sentinel prints as NaN.
     */
    public final String toString(){
        switch ( getType() ) {
            case NumberType:
                if( this.intValue == Integer.MAX_VALUE - 2 )
                    return "NaN";
                return String.valueOf( this.intValue );
            case BooleanType:
                return this.intValue == 0 ? "false" : "true";
            case ArrayType:
                return "(Array)";
            case ByteArrayType:
                return "(ByteArray)";
            default:
                return this.objectValue != null ? this.objectValue.toString() : null;
        }
    }
    /**
     * Strings and nodes are parsed as decimal integers, so "42" gives 42 but "4.2" or "12abc" give
     * the NaN sentinel. A boolean gives 1 or 0 whatever nonzero value it holds; arrays, byte
     * arrays and undefined give 0.
     */
    public final int toInt(){
        switch ( getType() ) {
            case StringType:
            case NodeType:
                try {
                    return Integer.parseInt( this.objectValue.toString() );
                } catch (Exception e) {
                    return Integer.MAX_VALUE - 2; // NaN
                }
            case NumberType:
                return this.intValue;
            case BooleanType:
                return this.intValue == 0 ? 0 : 1;
            default:
                return 0;
        }
    }
    /**
     * Strings go through UiComponent.parseBoolean; arrays and nodes are true even when empty, and
     * undefined is false.
     */
    public final boolean toBoolean() {
        switch ( getType() ) {
            case NumberType:
            case BooleanType:
                return this.intValue != 0;
            case StringType:
                return UiComponent.parseBoolean( (String)this.objectValue );
            case ArrayType:
            case NodeType:
                return true;
            default:
                return false;
        }
    }
    /**
     * A null operand returns this unchanged. The ASSIGN_ codes write the result into this and
     * return it, while the plain codes return a new Value.
     */
    public final Value binaryOp( Value other, int op ){
        if( other == null )
            return this;
        else if( ( getType() == StringType || other.getType() == StringType || getType() == NodeType || other.getType() == NodeType )
                && ( op == PLUS || op == ASSIGN_ADD ) ){
            // Concatenation applies only to PLUS and ASSIGN_ADD with a string or node on either
            // side: "1" + 2 gives "12", while "3" * 2 falls through to integer math and gives 6.
            // An undefined side contributes the text null through Java string concatenation.
            switch ( op ) {
                case PLUS:
                    return new Value( toString() + other.toString() );
                case ASSIGN_ADD:
                    setString( toString() + other.toString() );
                    return this;
                default:
                    throw new ScriptException( new ErrorInfo("Unsupported operation" + op,"",3) );
            }
        } else {
            // int operations only from here!
            final int i1 = toInt();
            final int i2 = other.toInt();
            // Both sides went through toInt, so an unparsable string yields the sentinel here and
            // the whole result is NaN: "abc" - 1 gives NaN.
            if( i1 == Integer.MAX_VALUE - 2 || i2 == Integer.MAX_VALUE - 2 )
                return new Value( Integer.MAX_VALUE - 2 ); // NaN
            // Arithmetic is 32-bit with Java wraparound, and DIV or MOD by zero throws
            // ArithmeticException.
            switch ( op ) {
                case PLUS:
                    return new Value( i1 + i2 );
                case ASSIGN_ADD:
                    setInt( i1 + i2 );
                    return this;
                case ASSIGN_SUB:
                case MINUS:
                    if( op == MINUS )
                        return new Value( i1 - i2 );
                    setInt( i1 - i2 );
                    return this;
                case ASSIGN_MUL:
                case MUL:
                    if( op == MUL )
                        return new Value( i1 * i2 );
                    setInt( i1 * i2 );
                    return this;
                case ASSIGN_DIV:
                case DIV:
                    if( op == DIV )
                        return new Value( i1 / i2 );
                    setInt( i1 / i2 );
                    return this;
                case ASSIGN_MOD:
                case MOD:
                    if( op == MOD )
                        return new Value( i1 % i2 );
                    setInt( i1 % i2 );
                    return this;
                case ASSIGN_BITAND:
                case BITAND:
                    if( op == BITAND )
                        return new Value( i1 & i2 );
                    setInt( i1 & i2 );
                    return this;
                case ASSIGN_BITOR:
                case BITOR:
                    if( op == BITOR )
                        return new Value( i1 | i2 );
                    setInt( i1 | i2 );
                    return this;
                case BITXOR:
                case ASSIGN_BITXOR:
                    if( op == BITXOR )
                        return new Value( i1 ^ i2 );
                    setInt( i1 ^ i2 );
                    return this;
                case ASSIGN_LSH:
                case LEFTSHIFT:
                    if( op == LEFTSHIFT )
                        return new Value( i1 << i2 );
                    setInt( i1 << i2 );
                    return this;
                case ASSIGN_RSH:
                case RIGHTSHIFT:
                    if( op == RIGHTSHIFT )
                        return new Value( i1 >> i2 );
                    setInt( i1 >> i2 );
                    return this;
                case ASSIGN_RUSH:
                case USRIGHTSHIFT:
                    if( op == USRIGHTSHIFT )
                        return new Value( i1 >>> i2 );
                    setInt( i1 >>> i2 );
                    return this;
                default:
                    throw new ScriptException( new ErrorInfo("Unsupported operation" + op,"",3) );
            }
        }
    }
    /**
     * Only a NumberType operand is checked for the sentinel; a string that fails to parse reaches
     * lessThan, which compares its sentinel as an ordinary number.
     */
    public final Value compareOp( Value other, int op ){
        if( other.intValue == Integer.MAX_VALUE - 2 && other.getType() == NumberType ) // any compare with NaN, is false
            return FALSE;
        if( this.intValue == Integer.MAX_VALUE - 2 && getType() == NumberType ) // any compare with NaN, is false
            return FALSE;
        // Code 55 yields TRUE when this is less than other, 54 when other is less than this, 51
        // unless this is less than other, and 52 unless other is less than this; any other code
        // throws.
        switch (op) {
            case 51:
                return lessThan(other) ? FALSE : TRUE;
            case 52:
                return other.lessThan(this) ? FALSE : TRUE;
            case 54:
                return other.lessThan(this) ? TRUE : FALSE;
            case 55:
                return lessThan(other) ? TRUE : FALSE;
            default:
                throw new ScriptException(new ErrorInfo("Unknown Comparison Operation! " + op, "", 3));
        }
    }
    /**
     * Two strings or nodes compare as text by UTF-16 code units, with prefixes ordered first: "ab"
     * is less than "abc", equal strings are not less, and "10" is less than "9". Any other pairing
     * compares toInt results, so 10 against "9" compares 10 with 9.
     */
    private boolean lessThan( Value other ) {
        if ((getType() == StringType || getType() == NodeType) && (other.getType() == StringType || other.getType() == NodeType)) {
            final String s1 = this.objectValue.toString();
            final String s2 = other.objectValue.toString();
            if( s1.startsWith( s2 ) )
                return false;
            else if( s2.startsWith( s1 ) )
                return true;
            else {
                int end = s1.length();
                if( s2.length() < end )
                    end = s2.length();
                for( int i=0; i<end; i++ ){
                    final char c1 = s1.charAt( i );
                    final char c2 = s2.charAt( i );
                    if( c1 != c2 )
                        if( c1 < c2 )
                            return true;
                        else
                            return false;
                }
                return false;
            }
        }
        else
            return toInt() < other.toInt();
    }
    /**
     * op 53 asks for equality and any other code for its negation. Nodes count as strings. Same
     * types compare by value, with NaN never equal and undefined equal to undefined. A string or
     * boolean against a number or boolean compares toInt results, so "1" equals true and "01"
     * equals 1. Other mixes, such as undefined against a string, are unequal.
     */
    public final boolean looselyEquals( Value other, int op ) {
        final boolean wantEqual = (op == 53);
        byte ot1 = getType();
        byte ot2 = other.getType();
        if (ot1 == Value.NodeType) ot1 = Value.StringType;
        if (ot2 == Value.NodeType) ot2 = Value.StringType;
        if (ot1 == ot2) {
            if (ot1 == Value.UndefinedType) return wantEqual;
            else if (ot1 == Value.NumberType) {
                if (this.intValue == other.intValue && this.intValue != Integer.MAX_VALUE - 2) return wantEqual;
                else if (wantEqual) return false;
                else return true;
            }
            else if (ot1 == Value.BooleanType) {
                // Booleans match on truthiness, so any two nonzero intValues are equal.
                if ((this.intValue == 0 && other.intValue == 0) || (this.intValue != 0 && other.intValue != 0)) return wantEqual;
                else if (wantEqual) return false;
                else return true;
            }
            else {
                if (this.objectValue.toString().equals(other.objectValue.toString())) return wantEqual;
                else if (wantEqual) return false;
                else return true;
            }
        }
        else if ((ot1 == Value.StringType || ot1 == Value.BooleanType) && (ot2 == Value.NumberType || ot2 == Value.BooleanType)) {
            final int i1 = this.toInt();
            if (i1 == other.toInt() && i1 != Integer.MAX_VALUE - 2) return wantEqual;
            else if (wantEqual) return false;
            else return true;
        }
        else if ((ot2 == Value.StringType || ot2 == Value.BooleanType) && (ot1 == Value.NumberType || ot1 == Value.BooleanType)) {
            final int i1 = other.toInt();
            if (i1 == this.toInt() && i1 != Integer.MAX_VALUE - 2) return wantEqual;
            else if (wantEqual) return false;
            else return true;
        }
        else if (wantEqual) return false;
        else return true;
    }
    /**
     * Null params gives UNDEFINED before any dispatch. String and array method names match
     * ignoring case, while the collection methods item, size, add, remove, clear and addcontents
     * must match exactly. Collection methods that only change the group return Java null, not
     * UNDEFINED.
     */
    public final Value invokeMethod( String method, Value[] params ) {
        if (params == null) {
            return UNDEFINED;
        }
        else if (this.getType() == Value.StringType) {
            final String thisObj = this.objectValue.toString();
            // length is checked before checkArgs, so it accepts any number of arguments.
            if ("length".equals(method.toLowerCase())) {
                return new Value(thisObj.length());
            }
            if ("substr".equals(method.toLowerCase())) {
                ScriptEngine.checkArgs(params, 1, 2, "string", "substr");
                try {
                    if (params.length > 1) {
                        // The second argument is a length. One reaching past the end of the string
                        // is cut to length minus start and written back into the caller's params[1]:
                        // "hello".substr(1, 10) gives "ello" and "hello".substr(3, 4) gives "lo".
                        if (params[0].toInt() + params[1].toInt() > thisObj.length())
                            params[1].setInt(thisObj.length() - params[0].toInt());
                        return new Value(thisObj.substring(params[0].toInt(), params[0].toInt() + params[1].toInt()));
                    }
                    else {
                        // A start below zero or past the end makes substring throw, and the catch
                        // gives UNDEFINED.
                        return new Value(thisObj.substring(params[0].toInt()));
                    }
                }
                catch (IndexOutOfBoundsException e) {
                    return UNDEFINED;
                }
            }
            if ("indexof".equals(method.toLowerCase())) {
                ScriptEngine.checkArgs(params, 1, 2, "string", "indexof");
                if (params.length > 1) {
                    // Returns -1 when the text is not found, as String.indexOf does.
                    return new Value(thisObj.indexOf(params[0].toString(), params[1].toInt()));
                }
                else {
                    return new Value(thisObj.indexOf(params[0].toString()));
                }
            }
            if ("charat".equals(method.toLowerCase())) {
                ScriptEngine.checkArgs(params, 1, 1, "string", "charat");
                final int ind = params[0].toInt();
                try {
                    // Any index outside the string gives an empty string.
                    return new Value(thisObj.substring(ind, ind + 1));
                }
                catch (IndexOutOfBoundsException e2) {
                    return new Value("");
                }
            }
            if ("tolowercase".equals(method.toLowerCase())) {
                ScriptEngine.checkArgs(params, 0, 0, "string", "tolowercase");
                return new Value(thisObj.toLowerCase());
            }
            if ("touppercase".equals(method.toLowerCase())) {
                ScriptEngine.checkArgs(params, 0, 0, "string", "touppercase");
                return new Value(thisObj.toUpperCase());
            }
            if ("split".equals(method.toLowerCase())) {
                ScriptEngine.checkArgs(params, 1, 1, "string", "split");
                final Vector parts = new Vector();
                // A separator that never occurs gives a one-element array holding the whole
                // string.
                String pod = this.toString();
                final String splitter = params[0].toString();
                int sep;
                // After each match the rest starts past the separator (one character past the match
                // start for an empty one), so "a,b," split on "," gives "a", "b" and "".
                while ((sep = pod.indexOf(splitter)) > -1) {
                    parts.addElement(pod.substring(0, sep));
                    pod = pod.substring(sep + Math.max(splitter.length(), 1), pod.length());
                }
                parts.addElement(pod.substring(0, pod.length()));
                // The array is created with its final length, so setting indexes 0 to size minus 1
                // leaves the length unchanged.
                final Value newArray = newArray(parts.size());
                for (int i = 0; i < parts.size(); ++i) {
                    newArray.setElement(new Value(i), new Value((String)parts.elementAt(i)));
                }
                return newArray;
            }
            throw new ScriptException(new ErrorInfo("Error: Unsupported string method: " + method, String.valueOf(this.objectValue) + "." + method, 3));
        }
        else if (this.getType() == Value.ArrayType) {
            if ("length".equals(method.toLowerCase())) {
                return new Value(this.intValue);
            }
            if ("filter".equals(method.toLowerCase())) {
                ScriptEngine.checkArgs(params, 1, 1, "array", "filter");
                int count = 0;
                // Example: ["Apple", unset, "apricot", "pear"] filtered by "ap" gives ["Apple",
                // "apricot"] with length 2.
                final String fs = params[0].toString().toLowerCase();
                final Value newArray = newArray(0);
                // Keeps elements whose text starts with the argument, ignoring case, and copies
                // them into a new array numbered from 0; unset indices are skipped.
                for (int i = 0; i < this.intValue; ++i) {
                    final Value elem;
                    if ((elem = this.getElement(new Value(i))) != null && elem.toString().toLowerCase().startsWith(fs)) {
                        newArray.setElement(new Value(count++), new Value(elem));
                    }
                }
                return newArray;
            }
            throw new ScriptException(new ErrorInfo("Error: Unsupported array method: " + method, String.valueOf(this.objectValue) + "." + method, 3));
        }
        else if (this.getType() == NodeType) {
            if (this.objectValue instanceof Group) {
                final Group group = (Group)this.objectValue;
                // "item" uses getAt, which only reads; "remove" below uses removeAt or removeByName,
                // which take the node out.
                if ("item".equals(method)) {
                    ScriptEngine.checkArgs(params, 1, 1, "Object", "item");
                    // A number picks by position and anything else by name; a position out of
                    // range or an unknown name gives UNDEFINED.
                    final Node item = (params[0].getType() == Value.NumberType) ? group.getAt(params[0].toInt()) : group.getByName(params[0].toString());
                    if (item == null) {
                        return UNDEFINED;
                    }
                    return new Value(item);
                }
                else if ("size".equals(method)) {
                    // size returns the item count.
                    return new Value(group.size());
                }
                else if ("add".equals(method)) {
                    ScriptEngine.checkArgs(params, 1, 2, "Object", "add");
                    // A ReadOnlyNodeList refuses additions without an error. With two arguments,
                    // the first is the insert position and the second the node.
                    if (this.objectValue instanceof ReadOnlyNodeList) {
                        return null;
                    }
                    if (params.length == 2) {
                        group.insert(params[0].toInt(), (Node)params[1].objectValue);
                    }
                    else {
                        group.add((Node)params[0].objectValue);
                    }
                    return null;
                }
                else if ("remove".equals(method)) {
                    ScriptEngine.checkArgs(params, 1, 1, "Object", "remove");
                    // As with item, a number removes by position and anything else by name.
                    final Node item = (params[0].getType() == Value.NumberType) ? group.removeAt(params[0].toInt()) : group.removeByName(params[0].toString());
                    if (item == null) {
                        return UNDEFINED;
                    }
                    return new Value(item);
                }
                else if ("clear".equals(method)) {
                    group.clear();
                    return null;
                }
                else if ("addcontents".equals(method)) {
                    ScriptEngine.checkArgs(params, 1, 1, "Object", "addcontents");
                    if (this.objectValue instanceof ReadOnlyNodeList) {
                        return null;
                    }
                    group.addAll((Group)params[0].objectValue);
                    return null;
                }
            }
            // Any other method, and every method on a non-Group node, goes to the node as a
            // ModuleCommand. The reply is whatever the node leaves in command.result.
            final ModuleCommand command = new ModuleCommand("Object", method, params);
            // A node Value holding null gives UNDEFINED; it reaches this check because instanceof
            // Group is false for null.
            if (this.objectValue == null) {
                return UNDEFINED;
            }
            ((Node)this.objectValue).invoke(command);
            return command.result;
        }
        else {
            throw new ScriptException(new ErrorInfo("Error: Cannot call a method on this variable", String.valueOf(this.objectValue) + "." + method, 3));
        }
    }
    /**
     * Arrays, byte arrays and nodes come out as their underlying objects and anything else as
     * toString text, so an undefined value gives null and a number gives its decimal string.
     */
    public final Object toJavaObject() {
        Object obj = null;
        switch (this.getType()) {
            case ArrayType:
            case NodeType:
            case ByteArrayType:
                obj = this.objectValue;
                break;
            default:
                obj = this.toString();
                break;
        }
        return obj;
    }
    /**
     * A node answers its own properties; arrays and byte arrays only know length, and a byte array
     * with no bytes reports 0. Anything else gives a fresh read-only undefined Value.
     */
    public final Value getProperty(String property) {
        final byte type = getType();
        Value result;
        if (type == NodeType && this.objectValue != null) {
            result = ((Node)this.objectValue).getProperty(property);
        }
        else if (type == ArrayType && "length".equals(property)) {
            result = new Value(this.intValue);
        }
        else if (type == ByteArrayType && "length".equals(property)) {
            if (this.objectValue != null) {
                result = new Value(((byte[])this.objectValue).length);
            }
            else {
                result = new Value(0);
            }
        }
        else {
            result = new Value();
            result.setReadOnly(true);
        }
        return result;
    }
    /**
     * Gives one of the shared constants: TRUE when UiComponent.parseBoolean accepts the text,
     * FALSE for "false" or "0" ignoring case, and UNDEFINED otherwise, including for null.
     */
    public static Value fromString(String aString) {
        Value result = UNDEFINED;
        if (aString != null) {
            if (UiComponent.parseBoolean(aString)) {
                result = TRUE;
            }
            else if (aString.toLowerCase().equals("false") || aString.toLowerCase().equals("0")) {
                result = FALSE;
            }
        }
        return result;
    }
}
