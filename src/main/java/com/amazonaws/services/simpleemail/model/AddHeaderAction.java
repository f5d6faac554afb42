package com.amazonaws.services.simpleemail.model;

import java.io.Serializable;

/**
 * <p>Adds a header.</p>
 */
public class AddHeaderAction implements Serializable {

    /**
     * <p>The name of the header to add.</p>
     */
    private String headerName;

    /**
     * <p>The content of the header to add.</p>
     */
    private String headerValue;

    /**
     * <p>The name of the header to add.</p>
     *
     * @return The name of the header to add.
     */
    public String getHeaderName() {
        return headerName;
    }

    /**
     * <p>The name of the header to add.</p>
     *
     * @param headerName The name of the header to add.
     */
    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    /**
     * <p>The name of the header to add.</p>
     *
     * @param headerName The name of the header to add.
     *
     * @return A reference to this updated object so that method calls can be chained together.
     */
    public AddHeaderAction withHeaderName(String headerName) {
        this.headerName = headerName;
        return this;
    }

    /**
     * <p>The content of the header to add.</p>
     *
     * @return The content of the header to add.
     */
    public String getHeaderValue() {
        return headerValue;
    }

    /**
     * <p>The content of the header to add.</p>
     *
     * @param headerValue The content of the header to add.
     */
    public void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }

    /**
     * <p>The content of the header to add.</p>
     *
     * @param headerValue The content of the header to add.
     *
     * @return A reference to this updated object so that method calls can be chained together.
     */
    public AddHeaderAction withHeaderValue(String headerValue) {
        this.headerValue = headerValue;
        return this;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return A string representation of this object.
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // The comma follows the name even when the value is null, which gives output like
        // "{HeaderName: X,}". Both the name and the value are printed in full.
        if (getHeaderName() != null) sb.append("HeaderName: " + getHeaderName() + ",");
        if (getHeaderValue() != null) sb.append("HeaderValue: " + getHeaderValue());
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hashCode = 1;

        // Each field is folded in with multiplier 31, and a null field adds 0. With both fields
        // null: 31*1+0 = 31, then 31*31+0 = 961.
        hashCode = prime * hashCode + ((getHeaderName() == null) ? 0 : getHeaderName().hashCode());
        hashCode = prime * hashCode + ((getHeaderValue() == null) ? 0 : getHeaderValue().hashCode());

        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is always equal to itself, so no field checks are needed.
        if (this == obj) return true;
        if (obj == null) return false;

        // instanceof also accepts subclasses, so a subclass instance with the same two fields
        // compares equal.
        if (obj instanceof AddHeaderAction == false) return false;
        AddHeaderAction other = (AddHeaderAction)obj;
        // The XOR is true only when exactly one side is null, and that case is unequal. When both
        // are null, the check passes to the next field.
        if (other.getHeaderName() == null ^ this.getHeaderName() == null) return false;
        // These are the same two fields that hashCode uses, which keeps equal objects producing
        // equal hash codes.
        if (other.getHeaderName() != null && other.getHeaderName().equals(this.getHeaderName()) == false) return false;
        if (other.getHeaderValue() == null ^ this.getHeaderValue() == null) return false;
        if (other.getHeaderValue() != null && other.getHeaderValue().equals(this.getHeaderValue()) == false) return false;
        return true;
    }
}
