/*
 * Reads metrics from AWS CloudWatch and presents them as host objects and counters of the provider
 * framework. init builds a CloudWatch client from the connection settings, then walks every
 * ListMetrics page once and groups counters by namespace. In active mode it also fetches each
 * metric's newest Average and stores it; otherwise it registers the counter with an empty value.
 * Counter names encode the metric name and its dimensions, and getMBeanValue parses such a name
 * back into a new GetMetricStatistics request, so the values it returns are always fetched from
 * CloudWatch rather than read from the stored map.
 */
package com.zentera.pmm.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;
import com.amazonaws.services.cloudwatch.model.ListMetricsRequest;
import com.amazonaws.services.cloudwatch.model.ListMetricsResult;
import com.amazonaws.services.cloudwatch.model.Metric;
import com.amazonaws.services.cloudwatch.model.Statistic;
import com.zentera.pmm.core.AbstractPmmProvider;
import com.zentera.pmm.jmxpm.JMXPMConstants.ReturnCodes;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("WeakerAccess")
public class CloudWatchPmmProvider extends AbstractPmmProvider {
    /**
     * Built once in init; every method that queries CloudWatch needs init to have succeeded first.
     */
    private AmazonCloudWatch client;
    /**
     * Holds only the ListMetrics page being processed; each new page overwrites it.
     */
    private List<Metric> allMetrics;
    /**
     * Statistics period in seconds, used by every GetMetricStatistics request; defaults to 300.
     */
    private int period;
    /**
     * Seconds before now at which the query window starts; with the default period of 300 it
     * becomes 600, so the window spans two periods.
     */
    private int startDelay;
    private int endDelay;
    /**
     * When true, init keeps only metrics that have datapoints in the window and stores their
     * values; when false, it lists all metrics without fetching data.
     */
    private boolean showOnlyActive;
    /**
     * Optional ListMetrics filters; null or empty means no filter.
     */
    private String namespace;
    private String metricName;

    public CloudWatchPmmProvider(Map<String, String> connectionMap) {
        super(connectionMap);
    }

    /**
     * Falls back to the default only when the key is absent. An empty or non-numeric value makes
     * Integer.valueOf throw NumberFormatException, and because init calls this outside its try
     * blocks, that exception leaves init.
     */
    private int getInt(String key, int defaultValue) {
        final String valStr = connectionMap.get(key);
        if (valStr == null) {
            return defaultValue;
        }
        return Integer.valueOf(valStr);
    }

    /**
     * Loads the base INI file first and stops on its error code. Any failure while building the
     * client returns CANNOT_ESTABLISH_CONNECTION. During the metric listing, an
     * InvalidClientTokenId message also returns CANNOT_ESTABLISH_CONNECTION, and any other failure
     * returns UNKNOWN_ERROR.
     */
    @Override
    public int init() {
        int res = super.init();
        if (res != ReturnCodes.OK) {
            return res;
        }

        final String accessKey = connectionMap.get("accessKey");
        final String password = connectionMap.get("password");
        final String sessionToken = connectionMap.get("sessionToken");

        showOnlyActive = Boolean.parseBoolean(connectionMap.get("showOnlyActive"));

        namespace = connectionMap.get("namespace");
        metricName = connectionMap.get("metricName");

        period = getInt("period", 300);
        startDelay = getInt("startDelay", period * 2);
        // An explicit 0 is treated like an absent value, e.g. period=60 with startDelay=0 gives
        // 120.
        if (startDelay == 0) {
            startDelay = period * 2;
        }

        endDelay = getInt("endDelay", 0);

        try {
            final AWSCredentialsProvider credentialsProvider;
            // A missing or empty accessKey, or "aws" or "default" in any case, selects the SDK
            // default credential chain; otherwise static keys are used, with the password as the
            // secret key.
            if (accessKey != null && !accessKey.isEmpty() && !accessKey.equalsIgnoreCase("aws") && !accessKey.equalsIgnoreCase("default")) {
                // A non-empty sessionToken turns the static keys into temporary session
                // credentials.
                if (sessionToken != null && !sessionToken.isEmpty()) {
                    final BasicSessionCredentials bsc = new BasicSessionCredentials(accessKey, password, sessionToken);
                    credentialsProvider = new AWSStaticCredentialsProvider(bsc);
                } else {
                    final AWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, password);
                    credentialsProvider = new AWSStaticCredentialsProvider(awsCredentials);
                }
            } else {
                credentialsProvider = DefaultAWSCredentialsProviderChain.getInstance();
            }

            String region = connectionMap.get("region");
            if (region == null || region.isEmpty()) {
                region = "us-west-2";
            }

            // An "endpoint" setting replaces the AWS host, e.g. to point at a local server.
            String endpoint = connectionMap.get("endpoint");
            if (endpoint == null || endpoint.isEmpty()) {
                // Default host built from the region, e.g. region eu-west-1 gives
                // monitoring.eu-west-1.amazonaws.com.
                endpoint = "monitoring." + region + ".amazonaws.com";
            }
            // The region is passed even with a custom endpoint because the SDK uses it as the
            // signing region.
            final AwsClientBuilder.EndpointConfiguration endpointConfiguration =
                    new AwsClientBuilder.EndpointConfiguration(endpoint, region);
            client = AmazonCloudWatchClientBuilder.standard()
                    .withEndpointConfiguration(endpointConfiguration)
                    .withCredentials(credentialsProvider)
                    .build();
        } catch (Exception e) {
            logger.error("Could not connect to CloudWatch", e);
            return ReturnCodes.CANNOT_ESTABLISH_CONNECTION;
        }

        // The listing is the first request that reaches CloudWatch, so errors reported by the
        // service surface here.
        try {
            getAllMeasurements();
        } catch (Exception e) {
            logger.error("Error getting data", e, true);
            // AWS - invalid access key or password
            if (e.getMessage() != null && e.getMessage().contains("InvalidClientTokenId")) {
                return ReturnCodes.CANNOT_ESTABLISH_CONNECTION;
            }
            return ReturnCodes.UNKNOWN_ERROR;
        }

        return ReturnCodes.OK;
    }

    /**
     * Requests ListMetrics pages until one comes back without a next token, applies the namespace
     * and metricName filters to every page request, and fills hostObjects keyed by namespace.
     */
    private void getAllMeasurements() {
        String nextToken = null;

        do {
            final ListMetricsRequest listMetricsRequest = new ListMetricsRequest();

            if (nextToken != null) {
                logger.debug("Getting next result batch");
                listMetricsRequest.setNextToken(nextToken);
            }

            if (namespace != null && !namespace.isEmpty()) {
                listMetricsRequest.setNamespace(namespace);
            }

            if (metricName != null && !metricName.isEmpty()) {
                listMetricsRequest.setMetricName(metricName);
            }

            final ListMetricsResult listMetrics = client.listMetrics(listMetricsRequest);
            nextToken = listMetrics.getNextToken();
            allMetrics = listMetrics.getMetrics();

            if (showOnlyActive) {
                // The window is computed once per page, so all metrics of a page share it; e.g.
                // startDelay 600 and endDelay 60 query from ten minutes ago to one minute ago.
                final Calendar start = new GregorianCalendar();
                start.add(Calendar.SECOND, -startDelay);

                Calendar end = new GregorianCalendar();
                // The end time is moved back by endDelay, as in getMBeanValue.
                end.add(Calendar.SECOND, -endDelay);

                for (final Metric m : allMetrics) {
                    logger.debug("Metric " + m.toString() + " " + m.getDimensions());

                    GetMetricStatisticsRequest metricRequest = new GetMetricStatisticsRequest()
                            .withDimensions(m.getDimensions())
                            .withNamespace(m.getNamespace())
                            .withEndTime(end.getTime())
                            .withMetricName(m.getMetricName())
                            .withPeriod(period)
                            .withStatistics(Statistic.Average)
                            .withStartTime(start.getTime());

                    GetMetricStatisticsResult metricStatistics = client.getMetricStatistics(metricRequest);
                    // Metrics without datapoints in the window are left out, so they never appear
                    // as counters.
                    if (metricStatistics.getDatapoints().isEmpty()) {
                        logger.debug("No datapoints for " + m);
                    } else {
                        logger.debug("Metric " + m + " data:" + metricStatistics.getDatapoints());
                        // Takes the newest datapoint, as getMBeanValue does.
                        final Datapoint datapoint = Collections.max(metricStatistics.getDatapoints(),
                                (dp1, dp2) -> dp1.getTimestamp().compareTo(dp2.getTimestamp()));

                        // Builds the name that getMBeanValue parses back, e.g. metric M with
                        // dimensions A=1 and B=2 gives "M,A:1,B:2".
                        final StringBuilder counter = new StringBuilder(m.getMetricName());
                        for (Dimension dim : m.getDimensions()) {
                            counter.append("," + dim.getName() + ":" + dim.getValue());
                        }

                        // The Number overload formats the average with six decimals; passing the
                        // namespace directly skips the INI section lookup.
                        addValue(m.getNamespace(), counter.toString(), datapoint.getAverage());
                    }
                }
            } else {
                for (Metric m : allMetrics) {
                    logger.debug("Metric " + m);
                    final StringBuilder counter = new StringBuilder(m.getMetricName());
                    for (Dimension dim : m.getDimensions()) {
                        counter.append("," + dim.getName() + ":" + dim.getValue());
                    }

                    String hostObj = m.getNamespace();
                    Map<String, String> countersMap = hostObjects.get(hostObj);

                    if (countersMap == null) {
                        countersMap = new HashMap<String, String>();
                        hostObjects.put(hostObj, countersMap);
                    }

                    // Stored directly because addValue keeps only numeric strings and would drop
                    // this empty placeholder.
                    countersMap.put(counter.toString(), "");
                }
            }
        } while (nextToken != null);
    }

    /**
     * Shows the whole entry from getMBeanValue, which already contains the counter name, e.g.
     * "Current value: M,A:1=12.5".
     */
    @Override
    public String getExplanation(String objectUIName, String counterUIName) {
        final String[] mBeanValue = getMBeanValue(objectUIName, new String[]{counterUIName});
        if (mBeanValue != null && mBeanValue.length > 0 && mBeanValue[0] != null) {
            logger.debug("Getting explanation (value) for " + objectUIName + " " + counterUIName + " = " + mBeanValue[0]);
            return "Current value: " + mBeanValue[0];
        }

        logger.debug("Getting explanation (value) for " + objectUIName + " " + counterUIName + " = NO CURRENT VALUE");
        return "NO CURRENT VALUE";
    }

    /**
     * Each name becomes its own request over now-startDelay to now-endDelay. The result matches
     * the input by index, and an entry stays null when no datapoints come back.
     */
    @Override
    public String[] getMBeanValue(String hostObj, String[] uiCounterNames) {
        String[] retArray = new String[uiCounterNames.length];

        for (int i = 0; i < uiCounterNames.length; i++) {
            String statistic = "Average";

            Calendar start = Calendar.getInstance();
            start.add(Calendar.SECOND, -startDelay);

            Calendar end = Calendar.getInstance();
            end.add(Calendar.SECOND, -endDelay);

            String uiCounterName = uiCounterNames[i];
            int comma = uiCounterName.indexOf(",");

            final Collection<Dimension> dimensions = new HashSet<>();
            String metricName;

            // A name with no comma, or one starting with a comma, is taken whole as the metric
            // name with no dimensions.
            if (comma <= 0) {
                metricName = uiCounterName;
            } else {
                metricName = uiCounterName.substring(0, comma);
                uiCounterName = uiCounterName.substring(comma + 1);

                final String[] dimensionPairs = uiCounterName.split(",");
                for (String pair : dimensionPairs) {
                    String[] dimArr = pair.split(":");
                    // A pair with no colon or with several, e.g. "P:a:b", is skipped with a
                    // warning, and the request is sent without that dimension.
                    if (dimArr.length != 2) {
                        logger.warn("Value not split as expected: " + hostObj + " - " + uiCounterNames[i]);
                    } else {
                        dimensions.add(new Dimension().withName(dimArr[0]).withValue(dimArr[1]));
                    }
                }
            }

            // an optional "#Statistic" suffix on the metric name selects the statistic
            int hash = metricName.lastIndexOf("#");
            // Needs at least one character before '#'. The suffix is split off after the
            // dimensions, e.g. "Latency#Maximum,LB:x" gives metric Latency, statistic Maximum and
            // dimension LB=x.
            if (hash > 0) {
                statistic = metricName.substring(hash + 1);
                metricName = metricName.substring(0, hash);
            }

            // The statistic text is sent as given; only the switch below compares it
            // case-insensitively.
            GetMetricStatisticsRequest metricRequest = new GetMetricStatisticsRequest()
                    .withDimensions(dimensions)
                    .withNamespace(hostObj)
                    .withEndTime(end.getTime())
                    .withMetricName(metricName)
                    .withPeriod(period)
                    .withStatistics(statistic)
                    .withStartTime(start.getTime());

            GetMetricStatisticsResult metricStatistics = client.getMetricStatistics(metricRequest);
            if (metricStatistics.getDatapoints().isEmpty()) {
                logger.warn("no values for " + hostObj + " - " + uiCounterNames[i]);
            } else {
                final List<Datapoint> datapoints = metricStatistics.getDatapoints();
                Logger.getLogger(this.getClass().getCanonicalName()).log(Level.FINEST, "Datapoints for {0},{1}: {2}", new Object[]{metricName, statistic, datapoints});
                final Datapoint datapoint = Collections.max(datapoints, new Comparator<Datapoint>() {
                    @Override
                    public int compare(Datapoint dp1, Datapoint dp2) {
                        return dp1.getTimestamp().compareTo(dp2.getTimestamp());
                    }
                });

                // The entry keeps the original name, suffix included, and prints the value by
                // string concatenation rather than with addValue's six-decimal format, e.g.
                // "M#Sum,A:1=42.0".
                switch (statistic.toLowerCase()) {
                    case "average":
                        retArray[i] = uiCounterNames[i] + "=" + datapoint.getAverage();
                        break;
                    case "maximum":
                        retArray[i] = uiCounterNames[i] + "=" + datapoint.getMaximum();
                        break;
                    case "minimum":
                        retArray[i] = uiCounterNames[i] + "=" + datapoint.getMinimum();
                        break;
                    case "samplecount":
                        retArray[i] = uiCounterNames[i] + "=" + datapoint.getSampleCount();
                        break;
                    case "sum":
                        retArray[i] = uiCounterNames[i] + "=" + datapoint.getSum();
                        break;
                    // An unrecognised statistic still returns the datapoint's Average field.
                    default:
                        logger.error("Unknown stasittics type: " + statistic + ". expecting: Average, Maximum, Minimum, SampleCount, Sum");
                        retArray[i] = uiCounterNames[i] + "=" + datapoint.getAverage();
                        break;
                }
            }
        }

        return retArray;
    }

    /**
     * Nothing is listed again here; the counters stay as found in init, while getMBeanValue
     * fetches values on every call.
     */
    @Override
    public int refresh() {
        return ReturnCodes.OK;
    }

}
