/*
 * Exposes cloud sync over HTTP under /api/cloud-sync and accepts calls from any origin. Every call
 * goes straight to CloudSyncService, and the CloudSyncStatus it returns is sent back.
 */
package com.calvilio.kafkastreamyard.api.cloudsync;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cloud-sync")
@CrossOrigin(origins = "*")
public final class CloudSyncController {

    private final CloudSyncService cloudSyncService;

    public CloudSyncController(CloudSyncService cloudSyncService) {
        this.cloudSyncService = cloudSyncService;
    }

    @GetMapping("/status")
    public CloudSyncStatus status() {
        return cloudSyncService.status();
    }

    /**
     * The JSON body binds to CloudSyncConfigurationRequest.
     */
    @PostMapping("/configure")
    public CloudSyncStatus configure(@RequestBody CloudSyncConfigurationRequest request) {
        return cloudSyncService.configure(request);
    }

    @PostMapping("/sync")
    public CloudSyncStatus sync() {
        // This is a manual trigger, separate from the scheduled runs, which call scheduledSync
        // instead.
        return cloudSyncService.synchronize();
    }
}
