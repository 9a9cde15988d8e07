package ru.velnorio.logicpool.context;

/**
 * Хранитель первичного ключа.
 */
public class PrimaryKeyHolder {

    /** Имя класса первичного ключа. */
    private final String    theClassname;

    /** Первичный ключ. */
    private final Object    thePrimaryKey;

    /**
     * Конструктор.
     *
     * @param aClassname класс первичного ключа.
     * @param aPrimayKey первичный ключ.
     */
    public PrimaryKeyHolder(String aClassname, Object aPrimayKey) {
        // There are no null checks here; LogicPrimaryKeyGeneratorContext rejects a null name or
        // key before building a holder. Both fields are final, so the pair never changes.
        theClassname = aClassname;
        thePrimaryKey = aPrimayKey;
    }

    /**
     * Имя класса первичного ключа.
     *
     * @return имя класса первичного ключа.
     */
    public String getClassname() {
        return theClassname;
    }

    /**
     * Первичный ключ.
     *
     * @return первичный ключ.
     */
    public Object getPrimaryKey() {
        return thePrimaryKey;
    }
}
