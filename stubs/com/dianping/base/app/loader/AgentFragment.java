/**
 * Stand-in for the app framework's agent fragment: builds its CellAgents from the first shown
 * AgentListConfig and lays their cells out in the agent container (stubs/, not the real framework).
 */
package com.dianping.base.app.loader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.dianping.app.CityConfig;
import com.dianping.app.DPApplication;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AgentFragment extends Fragment implements LocationListener {

    /** A named cell of an agent: a view (container) or an adapter (list). */
    static final class Cell {
        final CellAgent agent;
        final String name;
        final View view;
        final ListAdapter adapter;

        Cell(CellAgent agent, String name, View view, ListAdapter adapter) {
            this.agent = agent;
            this.name = name == null ? "" : name;
            this.view = view;
            this.adapter = adapter;
        }

        int compareTo(Cell o) {
            int c = agent.index.compareTo(o.agent.index);
            return c != 0 ? c : name.compareTo(o.name);
        }
    }

    ViewGroup agentContainer;
    /** Index handed to the agent being constructed (read by the CellAgent constructor). */
    String creatingIndex = "";
    /** Agents by name, in index order. */
    final LinkedHashMap<String, CellAgent> agents = new LinkedHashMap<>();
    /** Cells sorted by agent index, then cell name. */
    final ArrayList<Cell> cells = new ArrayList<>();

    protected abstract ArrayList<AgentListConfig> generaterDefaultConfigAgentList();

    public void setAgentContainerView(ViewGroup container) {
        agentContainer = container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DPApplication.instance().locationService().addListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resetAgents(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (CellAgent agent : new ArrayList<>(agents.values())) {
            agent.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (CellAgent agent : new ArrayList<>(agents.values())) {
            agent.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        DPApplication.instance().locationService().removeListener(this);
        removeAgents();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(LocationService sender) {
    }

    /** Removes all agents and their cells, builds them again from the configs, then calls onAgentChanged(bundle) on each. */
    public void resetAgents(Bundle bundle) {
        removeAgents();
        AgentListConfig config = null;
        ArrayList<AgentListConfig> configs = generaterDefaultConfigAgentList();
        if (configs != null) {
            for (AgentListConfig c : configs) {
                if (c.shouldShow()) {
                    config = c;
                    break;
                }
            }
        }
        if (config == null) {
            return;
        }
        // The configs here give their agents by getAgentInfoList (getAgentList is null); index order, then name.
        ArrayList<Map.Entry<String, AgentInfo>> entries = new ArrayList<>(config.getAgentInfoList().entrySet());
        Collections.sort(entries, (a, b) -> a.getValue().index.equals(b.getValue().index)
                ? a.getKey().compareTo(b.getKey()) : a.getValue().index.compareTo(b.getValue().index));
        for (Map.Entry<String, AgentInfo> entry : entries) {
            creatingIndex = entry.getValue().index;
            try {
                agents.put(entry.getKey(), entry.getValue().agentClass.getConstructor(Object.class).newInstance(this));
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create agent " + entry.getKey(), e);
            } finally {
                creatingIndex = "";
            }
        }
        for (CellAgent agent : new ArrayList<>(agents.values())) {
            agent.onAgentChanged(bundle);
        }
    }

    private void removeAgents() {
        for (CellAgent agent : agents.values()) {
            removeCells(agent);
        }
        agents.clear();
    }

    public void dispatchAgentChanged(String name, Bundle bundle) {
        CellAgent agent = agents.get(name);
        if (agent != null) {
            agent.onAgentChanged(bundle);
        }
    }

    public CellAgent findAgent(String name) {
        return agents.get(name);
    }

    /** Adds (or replaces) the agent's cell of that name at its place in the order. */
    void addCell(CellAgent agent, String name, View view, ListAdapter adapter) {
        Cell cell = new Cell(agent, name, view, adapter);
        removeCell(agent, cell.name);
        int pos = 0;
        while (pos < cells.size() && cells.get(pos).compareTo(cell) <= 0) {
            pos++;
        }
        cells.add(pos, cell);
        if (view != null && agentContainer != null) {
            int at = -1;
            for (int i = pos + 1; i < cells.size() && at < 0; i++) {
                if (cells.get(i).view != null) {
                    at = agentContainer.indexOfChild(cells.get(i).view);
                }
            }
            agentContainer.addView(view, at);
        }
        onCellsChanged();
    }

    void removeCells(CellAgent agent) {
        for (Cell cell : new ArrayList<>(cells)) {
            if (cell.agent == agent) {
                removeCell(agent, cell.name);
            }
        }
    }

    private void removeCell(CellAgent agent, String name) {
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = cells.get(i);
            if (cell.agent == agent && cell.name.equals(name)) {
                cells.remove(i);
                if (cell.view != null && cell.view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) cell.view.getParent()).removeView(cell.view);
                }
                onCellsChanged();
                return;
            }
        }
    }

    /** Called after the cells changed; AdapterAgentFragment redraws its list here. */
    void onCellsChanged() {
    }

    public CityConfig cityConfig() {
        return DPApplication.instance().cityConfig();
    }

    public int cityId() {
        return cityConfig().currentCity().id();
    }

    /** Builds a GET request; the caller executes it with mapiService().exec(request, handler). */
    public MApiRequest mapiGet(RequestHandler<MApiRequest, MApiResponse> handler, String url, CacheType type) {
        return BasicMApiRequest.mapiGet(url, type);
    }

    public MApiService mapiService() {
        return DPApplication.instance().mapiService();
    }
}
