package com.pb.spectrum.platform.server.runtime.core.component.remote;

import com.g1.dcg.component.remote.RemoteComponent;

/** A remote component of the tests: reports the process it runs in. */
@RemoteComponent(name = "echo")
public class EchoComponent {

    public long pid(long sleepMillis) throws InterruptedException {
        Thread.sleep(sleepMillis);
        return ProcessHandle.current().pid();
    }

    public String repeat(String text, int times) {
        if (times < 0) {
            throw new IllegalArgumentException("negative: " + times);
        }
        return text.repeat(times);
    }
}
