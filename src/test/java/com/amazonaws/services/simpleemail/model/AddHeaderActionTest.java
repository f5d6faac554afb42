package com.amazonaws.services.simpleemail.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AddHeaderActionTest {

    @Test
    public void equalsHashCodeAndToStringFollowBothFields() {
        AddHeaderAction action = new AddHeaderAction().withHeaderName("X-Tag").withHeaderValue("1");
        AddHeaderAction same = new AddHeaderAction();
        same.setHeaderName("X-Tag");
        same.setHeaderValue("1");
        assertSame(action, action.withHeaderName("X-Tag"));
        assertEquals(action, same);
        assertEquals(action.hashCode(), same.hashCode());
        assertEquals("{HeaderName: X-Tag,HeaderValue: 1}", action.toString());

        assertNotEquals(action, new AddHeaderAction().withHeaderName("X-Tag").withHeaderValue("2"));
        assertNotEquals(action, new AddHeaderAction().withHeaderName("X-Autre").withHeaderValue("1"));
        assertNotEquals(action, new AddHeaderAction().withHeaderValue("1"));
        assertNotEquals(new AddHeaderAction().withHeaderValue("1"), action);
        assertNotEquals(action, new AddHeaderAction().withHeaderName("X-Tag"));
        assertNotEquals(new AddHeaderAction().withHeaderName("X-Tag"), action);
        assertNotEquals(action, null);
        assertNotEquals(action, "X-Tag");
        assertNotEquals(new AddHeaderAction().withHeaderName("1").hashCode(), new AddHeaderAction().withHeaderValue("1").hashCode());

        assertEquals(new AddHeaderAction(), new AddHeaderAction());
        assertEquals(961, new AddHeaderAction().hashCode());
        assertEquals("{}", new AddHeaderAction().toString());
        assertEquals("{HeaderName: X-Tag,}", new AddHeaderAction().withHeaderName("X-Tag").toString());
        assertEquals("{HeaderValue: 1}", new AddHeaderAction().withHeaderValue("1").toString());
    }
}
