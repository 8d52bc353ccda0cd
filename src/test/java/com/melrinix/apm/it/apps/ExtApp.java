package com.melrinix.apm.it.apps;

/** An application whose instance, static, void and non-void methods an extension file names. */
public class ExtApp {

    /** The entry point. */
    public String run(String name) {
        store(name);
        count(null);
        log(name);
        greet(7);
        new Special().work(name);
        new Worker().work(name);
        return greet(name);
    }

    public String greet(String name) {
        return "hello " + name;
    }

    /** Another overload, which the entry's parameters leave out. */
    public String greet(int times) {
        return "hello x" + times;
    }

    public void store(String value) {
    }

    public static Integer count(Object value) {
        return null;
    }

    public static void log(String line) {
    }

    public static class Worker {
        public String work(String task) {
            return task;
        }
    }

    public static class Special extends Worker {
        @Override
        public String work(String task) {
            return "special " + task;
        }
    }

    public static class Trigger {
    }

    public static void main(String[] args) throws Exception {
        System.out.println("result " + new ExtApp().run("ann"));
        if (args.length > 0) new Trigger();
    }
}
