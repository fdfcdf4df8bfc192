package com.mellarel.security.libasn;

/**
 * The tag of an ASN.1 object: one of the universal types in {@link Simple}, or any other tag as
 * {@link Other}.
 */
public interface AsnTag {

    /** Universal tags (class 0), by tag number. */
    enum Simple implements AsnTag {
        INTEGER(2),
        OCTET_STRING(4),
        NULL(5),
        OBJECT_IDENTIFIER(6),
        SEQUENCE(16),
        SET(17);

        final int number;

        Simple(int number) {
            this.number = number;
        }

        static AsnTag of(int tagClass, int number) {
            if (tagClass == 0) {
                for (Simple simple : values()) {
                    if (simple.number == number) {
                        return simple;
                    }
                }
            }
            return new Other(tagClass, number);
        }
    }

    /** Any other tag: its class (0 universal, 1 application, 2 context-specific, 3 private) and number. */
    final class Other implements AsnTag {
        public final int tagClass;
        public final int number;

        Other(int tagClass, int number) {
            this.tagClass = tagClass;
            this.number = number;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Other && ((Other) o).tagClass == tagClass && ((Other) o).number == number;
        }

        @Override
        public int hashCode() {
            return tagClass * 31 + number;
        }

        @Override
        public String toString() {
            return "[" + tagClass + ":" + number + "]";
        }
    }
}
