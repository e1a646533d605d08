/**
 * Base for drawable units: mode drives Actor's frame choice, and event holds a UnitStats
 * reference.
 */
public abstract class BaseEntity {
    
    public byte mode;
    public UnitStats event; 
}
