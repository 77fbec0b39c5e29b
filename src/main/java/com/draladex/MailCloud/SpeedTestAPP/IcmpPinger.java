/*
 * Runs the system ping command against a host, captures its output lines, and parses the summary
 * into packet loss and round-trip times. pingByExeCommand builds and runs the command and collects
 * stdout and stderr into a per-call map. It then passes that map to processResult, which adds
 * lost, minTime, avgTime and maxTime. Each finished map is stored in result under the hostname, so
 * a later call for the same host replaces the earlier entry while other hosts accumulate.
 * getPingListString and showData read from that shared map, so they see only hosts already pinged.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcmpPinger
{
    /**
     * Flag set through setPing, which returns the value it just stored.
     */
    private boolean isPing = false;
    /**
     * Keyed by the hostname string passed to pingByExeCommand; each value is the map built for
     * that call, holding send, status, data, err and the parsed fields.
     */
    private Map<String,Map> result = new HashMap<>();
    public boolean isPing() {
        return isPing;
    }

    public boolean setPing(boolean ping) {
        isPing = ping;
        return isPing;
    }

    public Map<String,Map> pingByExeCommand(String hostname) {
        // Defaults are 10 packets, a 10-second overall deadline and one second between packets;
        // note the argument order counts, timeout, interval.
        return pingByExeCommand(hostname,10, 10, 1.0f);
    }

    /**
     *
     * @param hostname ip address or domain name
     * @param counts ping数量，ping包数量
     * @param interval ping间隔，单位秒，>=0.2
     * @param timeout ping超时，ping包超时，单位秒
     */
    public  Map<String,Map> pingByExeCommand(String hostname, int counts, int timeout, float interval) {
        System.out.println("executeCommand");
        Runtime runtime = Runtime.getRuntime();
        List<String> strings = new ArrayList<>();  //every output line in list
        List<String> errStrings = new ArrayList<>();
        int exitValue;

        Map<String, Object> ping = new HashMap<>();
        ping.put("send", counts);
        // Intervals below 0.2 s are raised to 0.2 before the command is built, so a request of 0.1
        // runs as -i 0.2.
        if(interval < 0.2) {
            interval = 0.2f; //均分单位；以interval为单位；分摊ping包,大約每interval收到一個
        }
        try
        {
            //ping -i 间隔 -c 連接之最大次数 -w 最大接收等待时间
            String cmd="ping -i "+interval+" -c "+counts+" -w "+timeout+" " +hostname;
            // With the defaults the command reads ping -i 1.0 -c 10 -w 10 host, since the float
            // interval is concatenated as 1.0; Runtime.exec splits the string on whitespace, so
            // hostname must contain none.
            Log.i("cmd:",cmd);
            Process proc = runtime.exec(cmd);

            BufferedReader inputStream = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line;
            // Standard output is read to end of stream before standard error is read, and only
            // then does waitFor collect the exit code.
            while( (line = inputStream.readLine()) != null)
            {
                for (String data : line.split("\n")) {
                    Log.i("ping", data);
                    strings.add(data);
                }
            }

            BufferedReader errInputStream = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            while( (line = errInputStream.readLine()) != null)
            {
                Log.e("pingByExeCommand", line);
                errStrings.add(line);
            }
            exitValue = proc.waitFor();
            proc.destroy(); // closes the process's streams

        }catch (InterruptedException e){
            e.printStackTrace();
            Log.e("pingByExeCommand", e + "");
            // On any failure the lines gathered so far are still parsed below, so a failed launch
            // yields empty data and the default -1 results.
            exitValue = -1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("pingByExeCommand",e+"");
            exitValue = -1;
        }

        Log.i("exitValue:", "" + exitValue);
        // status is set to 0 whatever exitValue was, so processResult parses the collected lines
        // on every call; exitValue is only logged.
        ping.put("status", 0);
        ping.put("data", strings);
        ping.put("err", errStrings);
        ping = processResult(ping);
        result.put(hostname, ping);
        return result;
    }

    /**
     * 對于回來的ping封包，作一次預處理，如果成功，將回應時間(min/avg/max)，回應結果/(success/lost)放入ping中。
     * @param ping dictionary
     */
    private Map<String,Object> processResult(Map<String,Object> ping) {
        // These defaults remain when no summary or rtt line is found: lost stays -1 and all three
        // times stay the string -1.
        int lost = -1;
        int receive = 0;

        String avg= "-1";  //毫秒
        String max= "-1";
        String min= "-1";


        /*
        PING 1.1.1.1 (1.1.1.1) 56(84) bytes of data.
        --- 1.1.1.1 ping statistics ---
        15 packets transmitted, 0 received, 100% packet loss, time 13999ms
        */

        /*
        PING 8.8.8.8 (8.8.8.8) 56(84) bytes of data.
        64 bytes from 8.8.4.4: icmp_seq=1 ttl=37 time=18.0 ms
        64 bytes from 8.8.4.4: icmp_seq=2 ttl=37 time=19.1 ms
        64 bytes from 8.8.4.4: icmp_seq=3 ttl=37 time=18.7 ms
        64 bytes from 8.8.4.4: icmp_seq=4 ttl=37 time=18.1 ms
        64 bytes from 8.8.4.4: icmp_seq=5 ttl=37 time=18.0 ms

        --- 8.8.8.8 ping statistics ---
        5 packets transmitted, 5 received, 0% packet loss, time 4006ms
        rtt min/avg/max/mdev = 18.087/18.534/19.112/0.423 ms

        */

        int send = (int)ping.get("send");
        int status = (int)ping.get("status");
        if (status == 0) {
            for (String line : (ArrayList<String>) ping.get("data")) {
                if (line.matches("\\d+\\s+packets transmitted,.*")) {
                    Pattern p = Pattern.compile("\\d+\\spackets\\stransmitted,\\s+(\\d+)\\sreceived(,\\s+\\+\\d+\\s+duplicates,)?(,\\s+\\+\\d+\\serrors)?,\\s\\d+%\\spacket\\sloss,\\stime\\s\\d+ms");
                    //9 packets transmitted, 9 received, 0% packet loss, time 8006ms
                    Matcher r = p.matcher(line);
                    if (r.find()) {
                        receive = Integer.parseInt(r.group(1));
                        Log.i("receive pattern:", "" + receive);
                        lost = send - receive;
                    }

                } if (line.matches("^rtt\\s.*")) { //rtt min/avg/max/mdev = 18.550/20.608/32.861/4.421 ms
                    // The slash-separated numbers are captured as strings and mdev is matched but
                    // discarded, so 18.087/18.534/19.112/0.423 gives min 18.087, avg 18.534, max
                    // 19.112. With 100% loss ping prints no rtt line, so the times stay -1.
                    Pattern p = Pattern.compile("rtt\\smin/avg/max/mdev = ([\\d\\.]+)/([\\d\\.]+)/([\\d\\.]+)/[\\d\\.]+\\sms");
                    Matcher r = p.matcher(line);
                    if (r.find()) {
                        min = r.group(1);
                        avg = r.group(2);
                        max = r.group(3);
                    }
                }
            }
            // The same map is returned with the parsed fields added, so the caller's reference and
            // the stored entry hold identical data.
            ping.put("lost",lost);
            ping.put("minTime",min);
            ping.put("avgTime",avg);
            ping.put("maxTime",max);
            Log.i("processResult","min:"+min+",max:"+max+",avg:"+avg+". lost:"+lost);
        } else {
            Log.w("parsePingString", "ping fail, no string to parse");
        }
        return ping;
    }

    /**
     * Concatenates the raw output lines for a host already pinged, each ending with a newline; a
     * host never pinged gets a not-found message instead.
     */
    public String getPingListString(String ipAddress) {
        String pingList = "";
        Map<String,Object> ping = result.get(ipAddress);
        if(ping != null ) {
           for (String line: (ArrayList<String>) ping.get("data")) {
               pingList += line + "\n";
           }
         } else {
            pingList = "can't find host" + ipAddress + "datas\n" ;
        }
        return pingList;
    }

    public void showData() {
        String output = "";
        // Logs every stored host followed by its map's toString, all in one log entry.
        for (Map.Entry<String,Map> entry : result.entrySet()) {
            String key = entry.getKey();
            Map map = entry.getValue();
            output += key + "\n";
            output += map.toString() ;
        }
        Log.i("showData", output);
    }
}
