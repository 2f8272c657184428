/*
 * Robolectric tests for three shared helpers: the application's separate data and cache stores,
 * BeanFactory's per-class singletons, and ResourceUtil's lookups from names to ids in the app's
 * own generated R. Each test pins the behaviour through assertions only.
 */
package com.neusoft.agiledroid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.neusoft.agiledroid.R;
import com.neusoft.maf.plugin.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    public static class Base {
    }

    public static class Sub extends Base {
    }

    @Test
    public void applicationKeepsDataAndCacheApart() {
        // The application handed out statically must be the instance Robolectric created.
        AgileDroidApplication app = AgileDroidApplication.getContext();
        assertSame(RuntimeEnvironment.getApplication(), app);
        app.setData("k", "data");
        app.setCache("k", "cache");
        assertEquals("data", app.<String>getData("k"));
        // removeCache returns the removed value, and data under the same key is untouched, which
        // shows the two stores are separate.
        assertEquals("cache", app.<String>removeCache("k"));
        assertEquals("data", app.<String>getData("k"));
        assertNull(app.getCache("k"));
        app.setCache("k", 1);
        // The no-argument removeData clears the data under "k", while the cache keeps its Integer.
        app.removeData();
        assertNull(app.getData("k"));
        assertEquals(Integer.valueOf(1), app.<Integer>getCache("k"));
    }

    @Test
    public void beanFactorySharesOneInstancePerExactClass() {
        BeanFactory f = BeanFactory.getFactory();
        Base base = f.getBean(Base.class);
        assertSame(base, f.getBean(Base.class));
        Sub sub = f.getBean(Sub.class);
        assertNotSame(base, sub);
        // Asking for Base after Sub still gives a plain Base, so lookups match the exact class and
        // not subclasses.
        assertSame(Base.class, f.getBean(Base.class).getClass());
        assertSame(sub, f.removeBean(Sub.class));
        assertNull(f.removeBean(Sub.class));
        // After removal the factory builds a fresh Sub, and Base is unaffected.
        assertNotSame(sub, f.getBean(Sub.class));
        assertSame(base, f.getBean(Base.class));
    }

    @Test
    public void resourceUtilFindsShippedResourcesByName() {
        AgileDroidApplication app = AgileDroidApplication.getContext();
        assertEquals(app.getString(R.string.app_name), ResourceUtil.getText(app, "app_name"));
        assertEquals(R.string.app_name, ResourceUtil.getStringIDByName(app, "app_name"));
        assertEquals(R.id.mainWebview, ResourceUtil.getViewIDByName(app, "mainWebview"));
        assertEquals(R.layout.menu_layout, ResourceUtil.getLayoutIDByName(app, "menu_layout"));
        assertEquals(R.drawable.notification, ResourceUtil.getDrawableIDByName(app, "notification"));
        // An unknown name yields 0, Android's value for "no resource", instead of throwing.
        assertEquals(0, ResourceUtil.getDrawableIDByName(app, "no_such_drawable"));
    }
}
